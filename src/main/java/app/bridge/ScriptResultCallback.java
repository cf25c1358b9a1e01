/*
 * Receives the result of the page's back script and finishes the activity on anything other than
 * the exact string "true", including null.
 */
package app.bridge;

import android.webkit.ValueCallback;

import com.cyvatro.kaixindanao.MainActivity;

/** Back: the activity stays only when the page's __kxdnBack answered true. */
public final class ScriptResultCallback implements ValueCallback<String> {
  public final MainActivity activity;

  public ScriptResultCallback(MainActivity activity) { this.activity = activity; }

  @Override public void onReceiveValue(String value) {
    if (!"true".equals(value)) activity.finish();
  }
}
