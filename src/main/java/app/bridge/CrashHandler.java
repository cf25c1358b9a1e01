/*
 * Records uncaught exceptions before the normal crash path. The stack trace is cut to 1800
 * characters, appended to the diagnostic log with the thread name and logged to logcat. The
 * exception then goes to the handler given at construction, if there is one.
 */
package app.bridge;

import android.content.Context;
import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * 原生侧未捕获异常处理：把截断后的堆栈写入诊断日志并打到 logcat，
 * 然后交给构造时传入的默认处理器。
 */
public final class CrashHandler implements Thread.UncaughtExceptionHandler {
  public final Context appContext;
  public final Thread.UncaughtExceptionHandler defaultHandler;

  public CrashHandler(Context appContext, Thread.UncaughtExceptionHandler defaultHandler) {
    this.appContext = appContext;
    this.defaultHandler = defaultHandler;
  }

  @Override
  public void uncaughtException(Thread t, Throwable e) {
    // Any failure while logging is swallowed so the default handler still runs.
    try {
      StringWriter sw = new StringWriter();
      e.printStackTrace(new PrintWriter(sw));
      String st = sw.toString();
      if (st.length() > 1800) st = st.substring(0, 1800);   // 限长
      DiagLog.appendLine(appContext, "原生崩溃@" + t.getName() + ": " + st);
      Log.e("KXDN", "原生未捕获异常", e);
    } catch (Throwable ignored) {
      // logging failures must never propagate from a crash handler
    }
    // 把异常交给默认处理器
    if (defaultHandler != null) defaultHandler.uncaughtException(t, e);
  }
}
