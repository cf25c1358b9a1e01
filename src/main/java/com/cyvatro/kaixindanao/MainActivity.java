/*
 * Hosts one full-screen WebView that loads the bundled web page and exposes native services to its
 * script through the KXDN interface. onCreate installs a process-wide crash handler once and
 * checks the package signing certificate digest. Only if that check passes does it build the
 * WebView, hide the system bars and wire up the WeChat payment callback. Orientation follows a
 * stored preference through a sensor listener that onResume and onPause start and stop, unless the
 * page has set the landscape lock. Backup export passes through the BackupExporter held by
 * sessionHolder: JsBridge starts it and onActivityResult finishes it.
 */
package com.cyvatro.kaixindanao;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.AtomicFile;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import app.display.DisplayCutoutUtils;

import app.bridge.AssetWebViewClient;
import app.bridge.BackupExporter;
import app.bridge.CrashHandler;
import app.bridge.DiagLog;
import bridge.ExportCopyTask;
import app.bridge.FileChooserChromeClient;
import app.bridge.FinishClickListener;
import app.bridge.FinishTask;
import app.bridge.HapticFeedbackRunnable;
import app.bridge.InsetsListener;
import app.bridge.LayoutChangeListener;
import app.bridge.LongClickBlocker;
import app.bridge.OrderTask;
import app.bridge.OrientationChangeListener;
import bridge.SaveFileLauncher;
import app.bridge.ScriptResultCallback;
import app.bridge.WebBridge;
import app.bridge.WindowConfigRunnable;
import app.bridge.WindowUtils;

import entries.InterceptorEntry;

import loader.InterceptorChain;
import loader.RequestInterceptor;

import holder.SessionHolder;

import purchase.DeliveryGate;
import purchase.NativePurchaseAction;
import purchase.PurchaseAction;
import purchase.PurchaseOrder;
import purchase.PurchaseResolver;
import purchase.QueuedEvent;
import purchase.WechatPay;

import util.Charsets;
import util.IoUtils;
import util.StringUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

public final class MainActivity extends Activity {

    /**
     * Stays null when the signature check stops onCreate before the WebView is built;
     * onBackPressed finishes the activity in that case.
     */
    public WebView webView;
    /**
     * Built in the constructor; its get() is cast to BackupExporter in onActivityResult, onDestroy
     * and saveBackupFile, so it must yield that type.
     */
    public final SessionHolder sessionHolder;

    /**
     * JSON handed to the page by gestureInsets(); it reports zero on every side until it is
     * replaced.
     */
    public String gestureInsetsJson = "{\"top\":0,\"right\":0,\"bottom\":0,\"left\":0}";

    /**
     * True at construction, but onCreate overwrites it with the stored preference, which defaults
     * to false.
     */
    public boolean autoRotate = true;
    /**
     * Non-null only while a listener is enabled, and only if the device reported that it can
     * detect orientation.
     */
    public OrientationChangeListener orientationDetector;

    /**
     * Integer.MIN_VALUE means no reading yet; stopOrientationDetection restores it whenever
     * detection stops.
     */
    public int lastSensorOrientation = Integer.MIN_VALUE;

    public long lastRenderGoneTime;

    /**
     * Static and volatile so the handler is installed once per process rather than once per
     * activity instance.
     */
    public static volatile boolean crashHandlerInstalled = false;

    public int renderGoneCount;

    /**
     * While true, applyAutoRotate and onResume leave the requested orientation and the sensor
     * listener alone.
     */
    public boolean landscapeLocked;

    /**
     * Sent to the page as the "recovery" field of deviceProfile.
     */
    public boolean recovery;

    public MainActivity() {
        this.sessionHolder = new SessionHolder(new WebBridge(0, this));
    }

    /**
     * Called after setContentView and again whenever the window regains focus, because the bars
     * can come back after dialogs or app switches.
     */
    public final void hideSystemBars() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Decor fitting is turned off first, so content lays out under the bars instead of
            // being inset by them.
            WindowUtils.disableDecorFit(getWindow());
            WindowInsetsController c = getWindow().getInsetsController();
            // If the controller is null, the bars are left as they are.
            if (c != null) {
                c.hide(WindowInsets.Type.systemBars());
                WindowUtils.setTransientSwipeBehavior(c);
            }
        } else {
            // The LAYOUT_ flags keep the content laid out as if the bars were hidden, so a
            // transient reveal does not resize the WebView; IMMERSIVE_STICKY lets a swipe show the
            // bars briefly.
            @SuppressWarnings("deprecation")
            int flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
            getWindow().getDecorView().setSystemUiVisibility(flags);
        }
    }

    /**
     * When on, requests sensor portrait (portrait or upside-down portrait) and starts a listener
     * if none exists. When off, stops the listener and pins the screen to portrait. Exceptions
     * from the window calls are swallowed.
     */
    public final void applyAutoRotate(boolean on) {
        // The preference is recorded even under the landscape lock, but window changes are skipped
        // then.
        autoRotate = on;
        if (landscapeLocked) return;
        try {
            if (on) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                // An existing listener is reused, so repeated calls never stack several listeners.
                if (orientationDetector == null) {
                    OrientationChangeListener detector = new OrientationChangeListener(this);
                    if (detector.canDetectOrientation()) {
                        orientationDetector = detector;
                        detector.enable();
                    }
                }
            } else {
                stopOrientationDetection();
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        } catch (Throwable ignored) {
        }
    }

    public final WebView createWebView() {
        WebView wv = new WebView(this);
        wv.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // This colour shows behind the page until it paints.
        wv.setBackgroundColor(Color.parseColor("#5B8DEF"));

        WebSettings s = wv.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setSupportZoom(false);
        s.setBuiltInZoomControls(false);
        s.setDisplayZoomControls(false);
        s.setTextZoom(100);
        // File access is off while content access stays on; the page itself comes from the https
        // appassets URL loaded in onCreate.
        s.setAllowFileAccess(false);
        s.setAllowContentAccess(true);

        // Long presses are consumed and haptic feedback is turned off, so no selection menu or
        // press vibration appears over the page.
        wv.setOnLongClickListener(new LongClickBlocker());
        wv.setLongClickable(false);
        wv.setHapticFeedbackEnabled(false);
        wv.setOverScrollMode(View.OVER_SCROLL_NEVER);

        // Each entry is wrapped as a RequestInterceptor, and a chain built from those goes to the
        // WebViewClient. With the one entry added here, that chain holds exactly one interceptor.
        ArrayList<InterceptorEntry> entries = new ArrayList<>();
        entries.add(new InterceptorEntry(new InterceptorChain(this)));
        ArrayList<RequestInterceptor> interceptors = new ArrayList<>();
        for (InterceptorEntry entry : entries) {
            interceptors.add(new RequestInterceptor(entry.chain));
        }
        wv.setWebViewClient(new AssetWebViewClient(new InterceptorChain(interceptors), this));
        wv.setWebChromeClient(new FileChooserChromeClient(this));
        // Page script reaches this as window.KXDN; only methods annotated @JavascriptInterface are
        // callable.
        wv.addJavascriptInterface(new JsBridge(this), "KXDN");

        // These listeners are attached only on API 29 and up, the same floor
        // updateGestureExclusion checks.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            wv.setOnApplyWindowInsetsListener(new InsetsListener(this));
            wv.addOnLayoutChangeListener(new LayoutChangeListener(this));
        }
        return wv;
    }

    /**
     * Returns false both when the key is missing and when reading fails, so a fresh install starts
     * pinned to portrait.
     */
    public final boolean readAutoRotatePref() {
        try {
            return getSharedPreferences(PREFS, MODE_PRIVATE)
                    .getBoolean(KEY_AUTO_ROTATE, false);
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Works when no listener exists: it still clears the field and resets the last reading.
     */
    public final void stopOrientationDetection() {
        try {
            if (orientationDetector != null) orientationDetector.disable();
        } catch (Throwable ignored) {
        }
        orientationDetector = null;
        lastSensorOrientation = Integer.MIN_VALUE;
    }

    /**
     * Excludes a strip at each side edge from system back gestures, so swipes there reach the
     * page. Example: density 2.75 and a 1080x2400 view give edge 132 and height 550. The view is
     * portrait, so top is 1850 and bottom is 2400, which yields rects (0,1850,132,2400) and
     * (948,1850,1080,2400).
     */
    public final void updateGestureExclusion(View v) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return;
        }
        float density = getResources().getDisplayMetrics().density;
        // Written as !(density > 0) so a NaN density is rejected too.
        if (!(density > 0)) {
            return;
        }

        int w = v.getWidth();
        int h = v.getHeight();
        // A zero size means the view has not been laid out yet, so no rects are set.
        if (w <= 0 || h <= 0) {
            return;
        }
        // The 200dp height matches the system's per-edge cap on how much height can be excluded.
        int edge = Math.round(EDGE_BAND_DP * density);
        int height = Math.round(EDGE_HEIGHT_DP * density);
        boolean landscape = w > h;
        // Landscape example: a 2400x1080 view with height 550 gives top 0 and bottom
        // min(550,1080)=550. In portrait, max(0, …) clamps top when the view is shorter than the
        // strip.
        int top = landscape ? 0 : Math.max(0, h - height);
        int bottom = landscape ? Math.min(height, h) : h;
        try {
            Rect left = new Rect(0, top, Math.min(edge, w), bottom);
            Rect right = new Rect(Math.max(0, w - edge), top, w, bottom);
            v.setSystemGestureExclusionRects(IoUtils.asList(new Rect[] { left, right }));
        } catch (Throwable ignored) {
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The new handler wraps the previous default handler, which CrashHandler receives.
        if (!crashHandlerInstalled) {
            crashHandlerInstalled = true;
            Context ctx = getApplicationContext();
            Thread.setDefaultUncaughtExceptionHandler(
                    new CrashHandler(ctx, Thread.getDefaultUncaughtExceptionHandler()));
        }
        boolean signatureOk = false;
        try {
            PackageManager pm = getPackageManager();
            Signature[] signatures;
            // On API 28 and up, a single signer contributes its whole certificate history, so any
            // certificate in that history can match; multiple signers contribute their current
            // certificates.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                SigningInfo signingInfo = pm.getPackageInfo(getPackageName(),
                        PackageManager.GET_SIGNING_CERTIFICATES).signingInfo;
                if (signingInfo == null) {
                    signatures = null;
                } else if (signingInfo.hasMultipleSigners()) {
                    signatures = signingInfo.getApkContentsSigners();
                } else {
                    signatures = signingInfo.getSigningCertificateHistory();
                }
            } else {
                signatures = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES).signatures;
            }
            // When the package reports no certificates, startup continues.
            if (signatures == null || signatures.length == 0) {
                signatureOk = true;
            } else {
                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                // The expected certificate digest is stored as two halves combined by XOR.
                byte[] expected = new byte[32];
                for (int i = 0; i < 32; i++) {
                    expected[i] = (byte) (DiagLog.certDigestA[i] ^ DiagLog.certDigestB[i]);
                }
                for (Signature signature : signatures) {
                    // digest() resets the MessageDigest after each call, so one instance can hash
                    // every signature; a single match is enough.
                    if (MessageDigest.isEqual(digest.digest(signature.toByteArray()), expected)) {
                        signatureOk = true;
                        break;
                    }
                }
            }
        } catch (Throwable t) {
            // Any exception while reading package info or hashing also lets startup continue.
            signatureOk = true;
        }
        // On a mismatch, logs a line, shows a dialog that cannot be cancelled and whose only
        // button finishes the activity, then returns before the WebView exists.
        if (!signatureOk) {
            DiagLog.appendLine(getApplicationContext(), "签名校验失败：安装包可能被二次打包");
            try {
                new AlertDialog.Builder(this)
                        .setTitle("校验失败")
                        .setMessage("安装包签名与官方不符，可能被篡改。请从官方渠道重新下载安装「开新大脑」。")
                        .setCancelable(false)
                        .setPositiveButton("退出", new FinishClickListener(this))
                        .show();
            } catch (Throwable t) {
                // If the dialog cannot be shown, the activity finishes directly.
                finish();
            }
            return;
        }
        // The orientation is applied before content is set, so the window starts in the requested
        // mode.
        applyAutoRotate(readAutoRotatePref());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // Lets content extend into the display cutout area.
            DisplayCutoutUtils.enableCutoutLayout(getWindow().getAttributes());
        }
        webView = createWebView();
        setContentView(webView);
        hideSystemBars();
        // onDestroy clears this static callback again.
        WechatPay.init(this);
        WechatPay.callback = new WebBridge(1, this);
        // The request is handled by the AssetWebViewClient installed in createWebView.
        webView.loadUrl("https://appassets.androidplatform.net/assets/www/index.html");
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        BackupExporter exporter = (BackupExporter) sessionHolder.get();
        // Request 7102 answers a pending file-chooser callback and 7101 finishes a backup export;
        // every other code goes to super.
        if (requestCode == 7102) {
            ValueCallback<Uri[]> cb = exporter.callback;
            // The field is cleared before the callback runs, so one chooser request is answered at
            // most once.
            exporter.callback = null;
            Uri uri = (resultCode == RESULT_OK && data != null) ? data.getData() : null;
            if (cb != null) {
                // Null is passed when the user cancelled or no URI came back, which tells WebView
                // the chooser was dismissed.
                cb.onReceiveValue(uri != null ? new Uri[] { uri } : null);
            }
        } else if (requestCode != 7101) {
            super.onActivityResult(requestCode, resultCode, data);
        } else {
            // Marks the export as in progress while the result is handled; a successful pick is
            // copied on a new background thread by ExportCopyTask.
            BackupExporter.inProgress.set(true);
            Uri uri = data != null ? data.getData() : null;
            // A non-OK result reports "cancelled" even if a URI came back; an OK result without a
            // URI reports "failed".
            if (resultCode != RESULT_OK) {
                exporter.deliverResult("cancelled");
            } else if (uri == null) {
                exporter.deliverResult("failed");
            } else {
                new Thread(new ExportCopyTask(exporter, uri, 0)).start();
            }
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        Handler h = WechatPay.mainHandler;
        // The flusher is removed before it is posted, so resuming several times quickly still
        // leaves one run scheduled 700 ms out.
        h.removeCallbacks(WechatPay.pendingFlusher);
        h.postDelayed(WechatPay.pendingFlusher, 700);
        // Restarts the listener that onPause stopped, under the same conditions applyAutoRotate
        // uses.
        if (autoRotate && !landscapeLocked && orientationDetector == null) {
            OrientationChangeListener detector = new OrientationChangeListener(this);
            if (detector.canDetectOrientation()) {
                orientationDetector = detector;
                detector.enable();
            }
        }
    }

    @Override
    public final void onPause() {
        // Stops the sensor and the pending flush so neither runs while the activity is in the
        // background.
        stopOrientationDetection();
        WechatPay.mainHandler.removeCallbacks(WechatPay.pendingFlusher);
        super.onPause();
    }

    @Override
    public final void onDestroy() {
        BackupExporter exporter = (BackupExporter) sessionHolder.get();
        ValueCallback<Uri[]> cb = exporter.callback;
        // Any outstanding chooser callback gets null, so the page is not left waiting after the
        // activity goes away.
        if (cb != null) cb.onReceiveValue(null);
        exporter.callback = null;
        WechatPay.callback = null;
        stopOrientationDetection();
        super.onDestroy();
    }

    @Override
    public final void onBackPressed() {
        WebView wv = webView;
        if (wv == null) {
            finish();
            return;
        }
        // The script returns false when the page defines no __kxdnBack hook. ScriptResultCallback
        // receives the boolean asynchronously.
        wv.evaluateJavascript(
                "(function(){ return (typeof window.__kxdnBack === 'function') ? !!__kxdnBack() : false; })()",
                new ScriptResultCallback(this));
    }

    @Override
    public final void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) hideSystemBars();
    }

    /**
     * Methods called from page script run on a WebView background thread, not the UI thread. So
     * the ones that change the window or finish the activity post a runnable to the UI thread,
     * while reads of preferences, configuration and files run directly.
     */
    public static final class JsBridge {

        public final MainActivity activity;

        public JsBridge(MainActivity activity) {
            this.activity = activity;
        }

        @android.webkit.JavascriptInterface
        public final void setKeepAwake(boolean on) {
            activity.runOnUiThread(new WindowConfigRunnable(on, this));
        }

        @android.webkit.JavascriptInterface
        public final void vibrate(long ms) {
            // Durations of zero or less are ignored.
            if (ms <= 0) {
                return;
            }
            activity.runOnUiThread(new HapticFeedbackRunnable(ms, this));
        }

        @android.webkit.JavascriptInterface
        public final boolean getAutoRotate() {
            // Reads the stored preference, not the activity's current autoRotate field.
            return activity.readAutoRotatePref();
        }

        @android.webkit.JavascriptInterface
        public final void setAutoRotate(boolean on) {
            // setAutoRotate and setGameLandscape share WindowConfigRunnable and differ only in its
            // last argument, 2 versus 1.
            activity.runOnUiThread(new WindowConfigRunnable(this, on, 2));
        }

        @android.webkit.JavascriptInterface
        public final void setGameLandscape(boolean on) {
            activity.runOnUiThread(new WindowConfigRunnable(this, on, 1));
        }

        @android.webkit.JavascriptInterface
        public final boolean systemNight() {
            try {
                int ui = activity.getResources().getConfiguration().uiMode;
                // Only the night bits of uiMode are compared, so the other mode bits do not affect
                // the result.
                return (ui & Configuration.UI_MODE_NIGHT_MASK)
                        == Configuration.UI_MODE_NIGHT_YES;
            } catch (Throwable t) {
                return false;
            }
        }

        @android.webkit.JavascriptInterface
        public final String gestureInsets() {
            return activity.gestureInsetsJson;
        }

        @android.webkit.JavascriptInterface
        public final void exitApp() {
            activity.runOnUiThread(new FinishTask(1, this));
        }

        @android.webkit.JavascriptInterface
        public final long elapsedRealtime() {
            // Counts time since boot, including sleep, so the page can measure intervals that
            // wall-clock changes do not affect.
            return SystemClock.elapsedRealtime();
        }

        @android.webkit.JavascriptInterface
        public final boolean payAvailable() {
            try {
                WechatPay.init(activity);
                // True only if WechatPay reports availability and the WeChat app is installed; any
                // exception gives false.
                return WechatPay.isAvailable()
                        && WXAPIFactory.createWXAPI(
                                activity.getApplicationContext(), "YOUR_WECHAT_APP_ID", true)
                                .isWXAppInstalled();
            } catch (Exception e) {
                return false;
            }
        }

        @android.webkit.JavascriptInterface
        public final boolean qrPayAvailable() {
            // Checks only WechatPay.isAvailable, without requiring the app to be installed.
            return WechatPay.isAvailable();
        }

        @android.webkit.JavascriptInterface
        public final void startWechatPurchase(final String productId, final String requestId)
                throws JSONException {
            WechatPay.init(activity);
            // Every payment entry point calls init first and then hands startPayment the request
            // id and an action object; init is called again on each use.
            WechatPay.startPayment(requestId, new PurchaseAction(1, productId));
        }

        @android.webkit.JavascriptInterface
        public final void startWechatQrPurchase(final String productId, final String requestId)
                throws JSONException {
            WechatPay.init(activity);
            WechatPay.startPayment(requestId, new NativePurchaseAction(requestId, productId));
        }

        @android.webkit.JavascriptInterface
        public final void checkWechatPurchase(String requestId) throws JSONException {
            WechatPay.init(activity);
            // Checking and recovering a purchase differ only in the OrderTask mode, 2 versus 1.
            WechatPay.startPayment(requestId, new OrderTask(2));
        }

        @android.webkit.JavascriptInterface
        public final void recoverWechatPurchase(String requestId) throws JSONException {
            WechatPay.init(activity);
            WechatPay.startPayment(requestId, new OrderTask(1));
        }

        @android.webkit.JavascriptInterface
        public final boolean hasPendingWechatPurchase() {
            WechatPay.init(activity);
            // Under WechatPay.lock, a pending order counts as present if either the AtomicFile
            // base file or its ".bak" copy exists.
            synchronized (WechatPay.lock) {
                AtomicFile file = WechatPay.pendingOrderFile();
                return file.getBaseFile().exists()
                        || new File(file.getBaseFile().getPath() + ".bak").exists();
            }
        }

        @android.webkit.JavascriptInterface
        public final boolean acknowledgeWechatPurchase(String orderId) {
            WechatPay.init(activity);
            DeliveryGate gate = WechatPay.deliveryGate;
            synchronized (gate) {
                // If another delivery holds the gate, this call returns false at once instead of
                // waiting.
                if (gate.busy) {
                    return false;
                }
                gate.busy = true;
            }
            boolean acknowledged;
            try {
                synchronized (WechatPay.lock) {
                    PurchaseResolver resolver = WechatPay.resolvePurchase("APP", "");
                    PurchaseOrder order = (PurchaseOrder) resolver.orderSource.produce();
                    // The stored order's id must equal the argument before the storage handler
                    // runs, and that handler's Boolean is the result. With no stored order, only a
                    // null orderId matches.
                    acknowledged = Objects.equals(order != null ? order.orderId : null, orderId)
                            && ((Boolean) resolver.orderStorage.handle(null)).booleanValue();
                }
            } catch (Exception e) {
                return false;
            } finally {
                // Runs on every path, including the exception return, releasing the gate and
                // delivering any event queued while it was held.
                QueuedEvent event = gate.release();
                if (event != null) {
                    WechatPay.deliver(event);
                }
            }
            return acknowledged;
        }

        @android.webkit.JavascriptInterface
        public final boolean openUrl(String url) {
            try {
                if (!url.startsWith("https://")) {
                    return false;
                }
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.startActivity(intent);
                return true;
            } catch (Exception e) {
                return false;
            }
        }

        @android.webkit.JavascriptInterface
        public final boolean shareText(String subject, String text) {
            try {
                // An empty text is rejected; a null subject or text throws and returns false.
                if (text.length() == 0) {
                    return false;
                }
                Intent send = new Intent(Intent.ACTION_SEND);
                send.setType("text/plain");
                if (subject.length() > 0) {
                    send.putExtra(Intent.EXTRA_SUBJECT, subject);
                }
                send.putExtra(Intent.EXTRA_TEXT, text);
                // An empty subject falls back to a fixed chooser title.
                String title = subject.length() != 0 ? subject : "分享";
                Intent chooser = Intent.createChooser(send, title);
                chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.startActivity(chooser);
                return true;
            } catch (Exception e) {
                return false;
            }
        }

        @android.webkit.JavascriptInterface
        public final String readClipboard() {
            try {
                Object obj = activity.getSystemService(Context.CLIPBOARD_SERVICE);
                ClipboardManager cm = obj instanceof ClipboardManager ? (ClipboardManager) obj : null;
                ClipData p = cm != null ? cm.getPrimaryClip() : null;
                // Returns the first clip item coerced to text; the result is "" when there is no
                // clip, no clipboard service or any error.
                if (p != null && p.getItemCount() > 0) {
                    return p.getItemAt(0).coerceToText(activity).toString();
                }
                return "";
            } catch (Exception e) {
                return "";
            }
        }

        /**
         * Writes the text to the exporter's staging AtomicFile, then asks the UI thread to launch
         * the save-file flow that onActivityResult completes with request 7101. Empty text is
         * rejected before the in-progress flag is touched.
         */
        @android.webkit.JavascriptInterface
        public final boolean saveBackupFile(String text, String filename, String requestId) {
            BackupExporter exporter = (BackupExporter) activity.sessionHolder.get();
            AtomicFile staging = exporter.stagingFile;
            if (text.length() == 0) {
                return false;
            }
            AtomicBoolean busy = BackupExporter.inProgress;
            // compareAndSet allows one export at a time; a second call while one is running
            // returns false.
            if (!busy.compareAndSet(false, true)) {
                return false;
            }
            FileOutputStream stream = null;
            try {
                stream = staging.startWrite();
                stream.write(text.getBytes(Charsets.DEFAULT));
                staging.finishWrite(stream);
            } catch (Exception e) {
                // A failed write is rolled back and the flag released. After a successful write
                // the flag stays set for the save flow.
                if (stream != null) {
                    staging.failWrite(stream);
                }
                busy.set(false);
                return false;
            }
            exporter.activity.runOnUiThread(new SaveFileLauncher(exporter, requestId, filename));
            return true;
        }

        @android.webkit.JavascriptInterface
        public final boolean saveBackup(String json) {
            try {
                if (json.length() == 0) return false;
                File dir = activity.getFilesDir();
                File tmp = new File(dir, BACKUP_TMP);
                File out = new File(dir, BACKUP_FILE);
                IoUtils.writeText(tmp, json, Charsets.DEFAULT);
                // The comparison counts decoded characters, not bytes. Example: "{}" reads back as
                // 2 characters, matches, and is renamed into place.
                if (tmp.length() > 0 && IoUtils.readText(tmp, Charsets.DEFAULT).length() == json.length()) {
                    if (tmp.renameTo(out)) {
                        return true;
                    }
                    tmp.delete();
                    return false;
                }
                tmp.delete();
                return false;
            } catch (Exception e) {
                try { new File(activity.getFilesDir(), BACKUP_TMP).delete(); } catch (Throwable ignored) { }
                return false;
            }
        }

        @android.webkit.JavascriptInterface
        public final String loadBackup() {
            try {
                File f = new File(activity.getFilesDir(), BACKUP_FILE);
                if (f.exists()) {
                    return IoUtils.readText(f, Charsets.DEFAULT);
                }
                return "";
            } catch (Exception e) {
                return "";
            }
        }

        @android.webkit.JavascriptInterface
        public final void logDiag(String line) {
            try {
                // The "JS: " prefix separates page lines from native lines in the same log;
                // readDiag and clearDiag work on diag.log in the files directory.
                DiagLog.appendLine(activity, "JS: " + line);
            } catch (Exception ignored) {
            }
        }

        @android.webkit.JavascriptInterface
        public final String readDiag() {
            try {
                File f = new File(activity.getFilesDir(), "diag.log");
                return f.exists() ? IoUtils.readText(f, Charsets.DEFAULT) : "";
            } catch (Exception e) {
                return "";
            }
        }

        @android.webkit.JavascriptInterface
        public final void clearDiag() {
            try {
                new File(activity.getFilesDir(), "diag.log").delete();
            } catch (Exception ignored) {
            }
        }

        @android.webkit.JavascriptInterface
        public final String deviceProfile() {
            try {
                String maker = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER;
                // Lower-cased with Locale.US, so the device's language cannot change how letters
                // fold before matching.
                String makerLower = maker.toLowerCase(Locale.US);
                String brandLower = (Build.BRAND == null ? "" : Build.BRAND)
                        .toLowerCase(Locale.US);

                // Set when the manufacturer or brand contains either of the two vendor names.
                boolean degradeGpu = StringUtil.contains(makerLower, "huawei")
                        || StringUtil.contains(makerLower, "honor")
                        || StringUtil.contains(brandLower, "huawei")
                        || StringUtil.contains(brandLower, "honor");

                boolean harmony = false;
                try {
                    // Reflection looks up a vendor system class; where it does not exist, the
                    // exception is caught and the flag stays false. getOsBrand is invoked as a
                    // static method, so the receiver passed is ignored.
                    Class<?> c = Class.forName("com.huawei.system.BuildEx");
                    Method m = c.getMethod("getOsBrand", new Class[0]);
                    Object brand = m.invoke(c);
                    harmony = "harmony".equalsIgnoreCase(brand == null ? null : brand.toString());
                } catch (Throwable t) {
                    harmony = false;
                }

                String webview = "";
                try {
                    // Catching Throwable also covers API levels below 26, where this method does
                    // not exist.
                    PackageInfo wv = WebView.getCurrentWebViewPackage();
                    if (wv != null) {
                        // Adding the char ' ' joins the package name and version with a space.
                        webview = wv.packageName + ' ' + wv.versionName;
                    }
                } catch (Throwable t) {
                    webview = "";
                }
                JSONObject o = new JSONObject();
                // JSONObject.put with a null value removes the key, so a null MANUFACTURER or
                // BRAND drops that field from the output.
                o.put("vendor", Build.MANUFACTURER);
                o.put("brand", Build.BRAND);
                o.put("model", Build.MODEL);
                o.put("sdk", Build.VERSION.SDK_INT);
                o.put("release", Build.VERSION.RELEASE);
                o.put("harmony", harmony);
                // The reported degradeGpu is also true whenever the OS brand check found a match.
                o.put("degradeGpu", degradeGpu || harmony);
                o.put("recovery", activity.recovery);
                o.put("webview", webview);
                return o.toString();
            } catch (Exception e) {
                return "{}";
            }
        }
    }

    /**
     * SharedPreferences file that readAutoRotatePref reads.
     */
    private static final String PREFS = "kxdn_ui";

    private static final String KEY_AUTO_ROTATE = "auto_rotate_portrait";

    /**
     * Width in dp of each side strip; updateGestureExclusion scales it by the display density.
     */
    private static final int EDGE_BAND_DP = 48;

    /**
     * Height in dp of each side strip, scaled the same way.
     */
    private static final int EDGE_HEIGHT_DP = 200;

    private static final String BACKUP_FILE = "backup.json";

    /**
     * Kept in the same directory as BACKUP_FILE, so saveBackup's rename stays within one
     * directory.
     */
    private static final String BACKUP_TMP = "backup.json.tmp";
}
