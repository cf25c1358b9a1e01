package app.bridge;

import com.cyvatro.kaixindanao.MainActivity;

// kind 1：关闭 Activity（exitApp）。
public final class FinishTask implements Runnable {
  public final int kind;
  public final MainActivity.JsBridge holder;

  public FinishTask(int kind, MainActivity.JsBridge holder) { this.kind = kind; this.holder = holder; }

  @Override public void run() { holder.activity.finish(); }
}
