/*
 * When run, calls finish on the activity reached through the given JsBridge, closing the screen.
 */
package app.bridge;

import com.cyvatro.kaixindanao.MainActivity;

// kind 1：关闭 Activity（exitApp）。
public final class FinishTask implements Runnable {
  public final int kind;
  public final MainActivity.JsBridge bridge;

  public FinishTask(int kind, MainActivity.JsBridge bridge) { this.kind = kind; this.bridge = bridge; }

  @Override public void run() { bridge.activity.finish(); }
}
