/*
 * Applies one window setting chosen by mode: mode 0 toggles keep-screen-on, mode 1 locks or
 * unlocks landscape, and any other mode stores and applies the auto-rotate choice. The
 * two-argument constructor always builds mode 0.
 */
package app.bridge;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.view.WindowManager;

import com.cyvatro.kaixindanao.MainActivity;

// mode 0：屏幕常亮开关；1：横屏锁定开关；其他：保存并应用自动旋转设置。
public final class WindowConfigRunnable implements Runnable { public final int mode; public final MainActivity.JsBridge bridge; public final boolean flag; public WindowConfigRunnable(final MainActivity.JsBridge bridge,final boolean flag,final int mode) { this.mode = mode; this.bridge=bridge; this.flag=flag; } public WindowConfigRunnable(final boolean keepScreenOn,final MainActivity.JsBridge bridge) { this.mode = 0; this.flag=keepScreenOn; this.bridge=bridge; }
  @Override public void run() {
    switch(mode){
      case 0: try {
        if(flag) bridge.activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        else bridge.activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
      } catch(Throwable ignored){}
      break;
      // In mode 1, nothing runs unless flag changes activity.landscapeLocked.
      case 1: final MainActivity activity=bridge.activity;
        if(activity.landscapeLocked!=flag){
          activity.landscapeLocked=flag;
          try {
            if(flag){
              // Locking stops orientation detection, then requests sensor landscape; unlocking
              // reapplies the auto-rotate value read from preferences.
              activity.stopOrientationDetection();
              activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            } else activity.applyAutoRotate(activity.readAutoRotatePref());
          } catch(Throwable ignored){}
        }
      break;
      default: try {
        // The choice is saved under auto_rotate_portrait in kxdn_ui with apply(), which writes
        // asynchronously, and is then applied immediately; unlike the other steps, an exception
        // from applyAutoRotate is not caught here.
        bridge.activity.getSharedPreferences("kxdn_ui",Context.MODE_PRIVATE).edit().putBoolean("auto_rotate_portrait",flag).apply();
      } catch(Throwable ignored){}
      bridge.activity.applyAutoRotate(flag);
      break;
    }
  }
}
