/*
 * Gives the WebView a chrome client that logs only error-level console messages and answers file
 * inputs through the system document picker, keeping the pending file callback on the session's
 * BackupExporter.
 */
package app.bridge;

import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.webkit.ConsoleMessage;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.cyvatro.kaixindanao.MainActivity;

/**
 * 最小 WebChromeClient：
 *   - onConsoleMessage ：只打 ERROR 级到 logcat；
 *   - onShowFileChooser：打开系统文档选择器。
 */
public final class FileChooserChromeClient extends WebChromeClient {
  public final MainActivity activity;
  public FileChooserChromeClient(MainActivity a){activity=a;}

  /** 控制台消息：只记录 ERROR 级。 */
  @Override public boolean onConsoleMessage(ConsoleMessage m) {
    if (m.messageLevel() == ConsoleMessage.MessageLevel.ERROR) Log.e("KXDN", "JS: " + m.message() + " @" + m.sourceId() + ":" + m.lineNumber());
    // Returning true marks the message as handled, so the WebView does not log it itself.
    return true;
  }

  /**
   * 文件选择器：`<input type=file>` 的回调存入 [BackupExporter]，先取消上一次未完成的回调；
   * 打开选择器失败时立即回 null。
   */
  @Override
  public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> cb, FileChooserParams p) {
    BackupExporter e = (BackupExporter) activity.sessionHolder.get();
    // An earlier callback still pending is answered with null before the new one replaces it.
    if (e.callback != null) e.callback.onReceiveValue(null);
    e.callback = cb;
    try {
      Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
      i.addCategory(Intent.CATEGORY_OPENABLE); i.setType("*/*");
      // The picked document comes back to e.activity under request code 7102; if the intent cannot
      // start, the catch clears the stored callback and answers it with null.
      e.activity.startActivityForResult(i, 7102);
    }
    catch (Exception ex) { e.callback = null; cb.onReceiveValue(null); }
    return true;
  }
}
