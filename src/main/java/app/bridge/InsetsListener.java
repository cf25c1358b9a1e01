/*
 * On every insets pass, converts the system-gesture insets from pixels to dp, stores them as JSON
 * on the activity, and refreshes its gesture exclusion.
 */
package app.bridge;

import android.graphics.Insets;
import android.view.View;
import android.view.WindowInsets;

import com.cyvatro.kaixindanao.MainActivity;

/** Keeps the system-gesture insets, in dp, for the page and updates the gesture exclusion. */
public final class InsetsListener implements View.OnApplyWindowInsetsListener {
  public final MainActivity activity;

  public InsetsListener(MainActivity activity) { this.activity = activity; }

  @Override public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
    Insets g = insets.getSystemGestureInsets();
    float d = activity.getResources().getDisplayMetrics().density;
    // A density of zero or less keeps the previous JSON rather than dividing by it. For example, a
    // 48 px bottom inset at density 2 becomes 24.
    if (d > 0) {
      activity.gestureInsetsJson = "{\"top\":" + Math.round(g.top / d) + ",\"right\":" + Math.round(g.right / d)
          + ",\"bottom\":" + Math.round(g.bottom / d) + ",\"left\":" + Math.round(g.left / d) + "}";
    }
    activity.updateGestureExclusion(v);
    return insets;
  }
}
