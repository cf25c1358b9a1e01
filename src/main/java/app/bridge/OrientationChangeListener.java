/*
 * Maps device tilt to portrait or reverse portrait while auto-rotate is on, and requests an
 * orientation only when the chosen value changes.
 */
package app.bridge;

import android.content.pm.ActivityInfo;
import android.hardware.SensorManager;
import android.view.OrientationEventListener;

import com.cyvatro.kaixindanao.MainActivity;

/**
 * 传感器驱动的竖屏 / 反向竖屏自动旋转，仅在 activity.autoRotate 打开时生效。
 */
public final class OrientationChangeListener extends OrientationEventListener {

  public final MainActivity activity;

  public OrientationChangeListener(MainActivity activity) {
    super(activity, SensorManager.SENSOR_DELAY_NORMAL);
    this.activity = activity;
  }

  @Override public void onOrientationChanged(int rot) {
    if (!activity.autoRotate) return;
    Integer want = null;
    if (rot >= 0) {
      // Folds the angle into 0–359. Within 30° of upright (e.g. 340) it asks for portrait, and
      // 150–210 (e.g. 180) gives reverse portrait. Other angles (e.g. 90) or a negative reading
      // leave the orientation as it is.
      int n = (rot % 360 + 360) % 360;
      if (n > 30   && n < 330) {
        if (n >= 150 && n <= 210) want = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
      } else want = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
    } // 其余角度保持当前方向
    if (want == null || want == activity.lastSensorOrientation) return;  // 去抖（记上一个旋转输出）
    activity.lastSensorOrientation = want;
    try { activity.setRequestedOrientation(want); } catch (Throwable ignored) {}
  }
}
