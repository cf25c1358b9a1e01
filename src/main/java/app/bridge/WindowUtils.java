/*
 * Thin wrappers for API 30 window calls: let content draw behind the system bars, and let a swipe
 * reveal hidden bars briefly.
 */
package app.bridge;

import android.view.Window;
import android.view.WindowInsetsController;

/** API 30+ window calls used by hideSystemBars. */
public final class WindowUtils {
  public static void disableDecorFit(Window window) { window.setDecorFitsSystemWindows(false); }

  public static void setTransientSwipeBehavior(WindowInsetsController c) {
    c.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
  }
}
