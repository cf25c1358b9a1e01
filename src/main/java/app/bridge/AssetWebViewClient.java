/*
 * Serves matching https WebView requests from app assets and rebuilds the WebView after its render
 * process ends. shouldInterceptRequest tries the chain's interceptors in order. The first one that
 * matches scheme, authority and path prefix and yields a readable asset answers the request.
 * Assets that start with the codec header are decoded and stored in the shared cache, which is
 * checked before any asset is opened. onRenderProcessGone keeps a restart count on the activity
 * and either loads a fresh WebView or finishes.
 */
package app.bridge;

import android.net.Uri;
import android.os.SystemClock;
import android.util.Log;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import androidx.webkit.WebViewClientCompat;

import com.cyvatro.kaixindanao.MainActivity;

import loader.InterceptorChain;
import loader.RequestInterceptor;
import util.IoUtils;
import util.StringUtil;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Iterator;

/**
 * 按注册的域名 / 路径前缀规则从 assets 提供本地页面资源（带头标记的资源先解码并缓存），
 * 渲染进程结束时重建 WebView。
 */
public final class AssetWebViewClient extends WebViewClientCompat {

  public final InterceptorChain assetLoader;
  public final MainActivity activity;

  public AssetWebViewClient(InterceptorChain assetLoader, MainActivity activity) {
    this.assetLoader = assetLoader; this.activity = activity;
  }

  @Override public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
    Uri url = request.getUrl();
    Iterator<RequestInterceptor> iterator = assetLoader.interceptors.iterator();
    while (iterator.hasNext()) {
      RequestInterceptor matcher = iterator.next();
      // 只处理 https，且域名与路径前缀都要匹配
      InterceptorChain handler;
      if (!url.getScheme().equals("https")
          || !url.getAuthority().equals(matcher.authority) || !url.getPath().startsWith(matcher.pathPrefix)) {
        handler = null;
      } else {
        handler = matcher.handler;
      }
      if (handler == null) continue;
      // 去掉路径前缀和开头的 '/'，得到 assets 内的相对路径
      String path = url.getPath().replaceFirst(matcher.pathPrefix, "");
      int start = 0;
      while (start < path.length() && path.charAt(start) == '/') start++;
      String assetPath = path.substring(start);
      // Empty paths and any path containing ".." go to the next interceptor instead of being
      // opened.
      if (assetPath.length() == 0 || StringUtil.contains(assetPath, "..")) continue;
      byte[] cached;
      synchronized (AssetCache.INSTANCE) {
        cached = AssetCache.entries.get(assetPath);
      }
      // A cache hit skips reading the asset; only decoded assets are put in the cache, so plain
      // ones are read again on each request.
      if (cached != null) {
        return new WebResourceResponse(InterceptorChain.mimeType(assetPath), InterceptorChain.encoding(assetPath), new ByteArrayInputStream(cached));
      }
      try {
        byte[] data;
        try (InputStream stream = handler.activity.getAssets().open(assetPath)) {
          data = IoUtils.readBytes(stream);
        }
        // 以头标记开头的资源先解码，解码结果进缓存
        if (data.length >= 16) {
          boolean marked = true;
          for (int i = 0; i < AssetCodec.HEADER.length; i++) {
            if (data[i] != AssetCodec.HEADER[i]) { marked = false; break; }
          }
          if (marked) {
            data = AssetCodec.decode(data);
            AssetCache.INSTANCE.put(assetPath, data);
          }
        }
        return new WebResourceResponse(InterceptorChain.mimeType(assetPath), InterceptorChain.encoding(assetPath), new ByteArrayInputStream(data));
      } catch (Exception e) {
        Log.w("KXDN", "asset 加载失败: " + assetPath + " (" + e.getClass().getSimpleName() + ")");
      }
    }
    return null;
  }

  /**
   * WebView 渲染进程结束后回调：移除并销毁旧 WebView，重建后重新加载首页；
   * 60 秒内累计超过 3 次则放弃自愈并关闭 Activity。
   */
  @Override
  public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
    boolean crashed = detail != null && detail.didCrash();
    Log.w("KXDN", "WebView 渲染进程结束（didCrash=" + crashed + "）→ 尝试自愈重建");
    // The count resets when more than 60 s have passed since the previous end, so the window runs
    // from the last event: ends at 0, 20, 40 and 55 s reach 4 and finish, while a 61 s gap
    // restarts at 1.
    long now = SystemClock.elapsedRealtime();
    if (now - activity.lastRenderGoneTime > 60_000L) activity.renderGoneCount = 0;
    activity.lastRenderGoneTime = now;
    activity.renderGoneCount++;
    activity.recovery = true;
    DiagLog.appendLine(activity.getApplicationContext(), "渲染进程结束 didCrash=" + crashed + " 次数=" + activity.renderGoneCount);
    ViewParent parent = view.getParent();
    if (parent instanceof ViewGroup) ((ViewGroup) parent).removeView(view);
    try { view.destroy(); } catch (Exception ignored) {}
    if (activity.renderGoneCount > 3) {
      // 短时间内反复崩：放弃自愈，关闭 Activity。
      Log.e("KXDN", "渲染进程短时间内反复崩溃，放弃自动恢复");
      activity.finish();
    } else {
      // The new WebView becomes the content view and reloads the start page; returning true below
      // tells the system the loss was handled, which keeps the app process alive.
      activity.webView = activity.createWebView();
      activity.setContentView(activity.webView);
      activity.hideSystemBars();
      activity.webView.loadUrl("https://appassets.androidplatform.net/assets/www/index.html");
    }
    // 已处理
    return true;
  }

}
