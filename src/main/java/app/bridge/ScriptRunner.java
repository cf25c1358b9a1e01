/*
 * When run, evaluates one fixed script in whatever WebView the activity holds at that moment,
 * ignoring the result. It does nothing while webView is null.
 */
package app.bridge;

import com.cyvatro.kaixindanao.MainActivity;

/** Runs a script in the activity's current WebView; posted to the UI thread. */
public final class ScriptRunner implements Runnable {
  public final MainActivity activity;
  public final String script;

  public ScriptRunner(MainActivity activity, String script) { this.activity = activity; this.script = script; }

  @Override public void run() {
    if (activity.webView != null) activity.webView.evaluateJavascript(script, null);
  }
}
