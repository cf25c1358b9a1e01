/*
 * Refreshes the activity's gesture exclusion after a layout pass, but only when the view's width
 * or height changed.
 */
package app.bridge;

import android.view.View;

import com.cyvatro.kaixindanao.MainActivity;

/** Updates the gesture exclusion when the view's size changes. */
public final class LayoutChangeListener implements View.OnLayoutChangeListener {
  public final MainActivity activity;

  public LayoutChangeListener(MainActivity activity) { this.activity = activity; }

  @Override public void onLayoutChange(View v, int left, int top, int right, int bottom,
      int oldLeft, int oldTop, int oldRight, int oldBottom) {
    // Compares sizes, not positions: moving from left 0 to left 10 with the same width triggers
    // nothing.
    if (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop) activity.updateGestureExclusion(v);
  }
}
