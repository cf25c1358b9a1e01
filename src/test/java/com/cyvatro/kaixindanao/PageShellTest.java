/*
 * Robolectric tests of MainActivity's page shell. Every test starts the activity through
 * Launch.start(), then drives the WebView's clients, the JsBridge and the window listeners
 * directly. Each checks the outcome on the activity, its window, Robolectric shadows or the
 * diag.log file. The @Before method sets activity, bridge and content afresh for each test. A test
 * that makes the activity rebuild its WebView must read the content view again, because content
 * still holds the first one. Some tests change process-wide state, such as AssetCache entries, the
 * package's signing info, qualifiers and Build.BRAND.
 */
package com.cyvatro.kaixindanao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.graphics.Insets;
import android.graphics.Rect;
import android.os.SystemClock;
import android.util.Log;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;

import app.bridge.AssetCache;
import app.bridge.FileChooserChromeClient;
import app.bridge.InsetsListener;
import app.bridge.LayoutChangeListener;
import app.bridge.OrientationChangeListener;
import util.Charsets;
import util.IoUtils;

@RunWith(RobolectricTestRunner.class)
public class PageShellTest {
    MainActivity activity;
    MainActivity.JsBridge bridge;
    /**
     * The WebView that was the content view right after launch; it no longer matches the page once
     * the page is rebuilt.
     */
    WebView content;

    @Before
    public void launch() throws Exception {
        activity = Launch.start();
        bridge = Launch.bridge;
        content = (WebView) shadowOf(activity).getContentView();
    }

    /**
     * Reads all of diag.log in the activity's files dir as one string; callers only test it with
     * contains, so one substring anywhere in the file is enough.
     */
    String diag() throws Exception {
        return IoUtils.readText(new File(activity.getFilesDir(), "diag.log"), Charsets.DEFAULT);
    }

    @Test
    public void servesAssetsOnlyUnderTheAssetHostAndPrefix() throws Exception {
        WebViewClient client = shadowOf(content).getWebViewClient();
        String base = "https://appassets.androidplatform.net/assets/";
        // base already ends in a slash, so this URL has assets//www/index.html, and it is still
        // served, with text/html taken from the extension.
        assertEquals("text/html", client.shouldInterceptRequest(content, LaunchTest.get(base + "/www/index.html")).getMimeType());
        // Each URL breaks one condition: http instead of https, another host, no /assets/ prefix,
        // a .. segment, and a file that does not exist. A null response lets the WebView load the
        // request by itself.
        for (String url : new String[] { "http://appassets.androidplatform.net/assets/www/index.html",
                "https://example.com/assets/www/index.html", "https://appassets.androidplatform.net/www/index.html",
                base + "www/../www/index.html", base + "www/missing.js" }) {
            assertNull(url, client.shouldInterceptRequest(content, LaunchTest.get(url)));
        }
        // Decoded assets are served from the cache without reading the asset.
        AssetCache.INSTANCE.put("www/cached.js", "ok()".getBytes("UTF-8"));
        // The .js extension gives text/javascript.
        assertEquals("text/javascript", client.shouldInterceptRequest(content, LaunchTest.get(base + "www/cached.js")).getMimeType());
        // AssetCache is static, so the entry is removed to keep it out of later tests.
        AssetCache.entries.clear();
    }

    @Test
    public void renderProcessGoneRebuildsThePageAndGivesUpOnTheFourth() throws Exception {
        WebViewClient client = shadowOf(content).getWebViewClient();
        // Returning true tells the WebView the app handled the lost renderer, so the process is
        // not killed. Each of the first three losses puts a new WebView in as content view and
        // loads the index page again, and the activity keeps running.
        for (int i = 1; i <= 3; i++) {
            // Read again each round, since the previous round replaced the content view.
            WebView before = (WebView) shadowOf(activity).getContentView();
            assertTrue(client.onRenderProcessGone(before, null));
            WebView after = (WebView) shadowOf(activity).getContentView();
            assertNotSame(before, after);
            assertEquals("https://appassets.androidplatform.net/assets/www/index.html", shadowOf(after).getLastLoadedUrl());
            assertFalse(activity.isFinishing());
        }
        // After the third rebuild, diag.log holds 次数=3.
        assertTrue(diag().contains("次数=3"));
        // A fourth loss, reported for the activity's current webView, finishes the activity
        // instead of rebuilding the page.
        client.onRenderProcessGone(activity.webView, null);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aForeignSigningCertificateStopsTheApp() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Gives the package one signing certificate with the bytes shown in place of the app's
        // own, so the MainActivity built next sees a foreign signer.
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        info.signingInfo = new SigningInfo();
        shadowOf(info.signingInfo).setSignatures(new Signature[] { new Signature("30820122") });
        MainActivity other = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The failed check leaves webView null, so no page is built.
        assertNull(other.webView);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The alert title and the diag.log line are the fixed strings the activity writes for this
        // failure.
        assertEquals("校验失败", shadowOf(dialog).getTitle().toString());
        assertTrue(IoUtils.readText(new File(other.getFilesDir(), "diag.log"), Charsets.DEFAULT).contains("签名校验失败"));
        // The finish is checked only after the positive button is clicked and Launch.idle() has
        // run.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Launch.idle();
        assertTrue(other.isFinishing());
    }

    @Test
    public void backStaysOnlyWhenThePageHandledIt() {
        activity.onBackPressed();
        // Back is first offered to the page: the first script evaluated names __kxdnBack, and its
        // callback value decides what happens.
        assertTrue(Launch.page.scripts.get(0).contains("__kxdnBack"));
        // "true" means the page handled back, so the activity stays.
        Launch.page.lastCallback.onReceiveValue("true");
        assertFalse(activity.isFinishing());
        // The long-click listener returns true, so long presses are consumed.
        assertTrue(shadowOf(content).getOnLongClickListener().onLongClick(content));
        // "null", which evaluateJavascript reports when a script returns nothing, makes the
        // activity finish.
        Launch.page.lastCallback.onReceiveValue("null");
        assertTrue(activity.isFinishing());
    }

    @Test
    public void exitAppFinishes() {
        bridge.exitApp();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void keepAwakeAndVibrate() {
        bridge.setKeepAwake(true);
        // The mask isolates FLAG_KEEP_SCREEN_ON, so other window flags don't affect the check;
        // false clears just that flag.
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        bridge.setKeepAwake(false);
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        View decor = activity.getWindow().getDecorView();
        // vibrate(0) performs no feedback, so the decor shadow still reports -1. A positive
        // duration such as 30 performs LONG_PRESS haptic feedback on the decor view.
        bridge.vibrate(0);
        assertEquals(-1, shadowOf(decor).lastHapticFeedbackPerformed());
        bridge.vibrate(30);
        assertEquals(HapticFeedbackConstants.LONG_PRESS, shadowOf(decor).lastHapticFeedbackPerformed());
    }

    @Test
    public void autoRotateAndLandscapeLock() {
        bridge.setAutoRotate(true);
        assertTrue(bridge.getAutoRotate());
        // With auto-rotate on, portrait follows the sensor.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, activity.getRequestedOrientation());
        OrientationChangeListener sensor = new OrientationChangeListener(activity);
        // Angles go straight to the listener: 180 locks REVERSE_PORTRAIT, 90 leaves the last
        // portrait choice unchanged, and 0 goes back to PORTRAIT.
        sensor.onOrientationChanged(180);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT, activity.getRequestedOrientation());
        sensor.onOrientationChanged(90);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT, activity.getRequestedOrientation());
        sensor.onOrientationChanged(0);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        bridge.setGameLandscape(true);
        // Turning to landscape keeps the activity, its page and the lock.
        RuntimeEnvironment.setQualifiers("+land");
        Launch.controller.configurationChange();
        assertSame(activity, Launch.controller.get());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
        // Leaving landscape returns to SENSOR_PORTRAIT because auto-rotate is still on; switching
        // auto-rotate off then gives a fixed PORTRAIT.
        bridge.setGameLandscape(false);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, activity.getRequestedOrientation());
        bridge.setAutoRotate(false);
        assertFalse(bridge.getAutoRotate());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
    }

    @Test
    @Config(qualifiers = "440dpi")
    public void gestureInsetsAndExclusionBands() {
        // At 440dpi one dp is 2.75 px. The 55 px side insets and the 110 px bottom inset therefore
        // come out of gestureInsets() as 20 and 40, in top, right, bottom, left order.
        WindowInsets insets = new WindowInsets.Builder()
                .setInsets(WindowInsets.Type.systemGestures(), Insets.of(55, 0, 55, 110)).build();
        new InsetsListener(activity).onApplyWindowInsets(content, insets);
        assertEquals("{\"top\":0,\"right\":20,\"bottom\":40,\"left\":20}", bridge.gestureInsets());
        View view = new View(activity);
        view.addOnLayoutChangeListener(new LayoutChangeListener(activity));
        // On a 1080 × 2400 layout each band is 132 px (48 dp) wide and 550 px (200 dp) tall, at a
        // bottom corner. 200 dp is the most exclusion height the system honours on each side edge.
        view.layout(0, 0, 1080, 2400);
        assertEquals(Arrays.asList(new Rect(0, 1850, 132, 2400), new Rect(948, 1850, 1080, 2400)),
                view.getSystemGestureExclusionRects());
        // The window is laid out edge to edge, and hidden system bars come back only briefly on a
        // swipe.
        assertFalse(activity.getWindow().decorFitsSystemWindows());
        assertEquals(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE,
                activity.getWindow().getInsetsController().getSystemBarsBehavior());
    }

    @Test
    public void deviceFacts() throws Exception {
        assertFalse(bridge.systemNight());
        // The night qualifier changes the configuration, and systemNight() reads it at the time of
        // the call.
        RuntimeEnvironment.setQualifiers("+night");
        assertTrue(bridge.systemNight());
        long now = SystemClock.elapsedRealtime();
        // The bridge's value only has to be no earlier than a reading taken just before.
        assertTrue(bridge.elapsedRealtime() >= now);
        JSONObject profile = new JSONObject(bridge.deviceProfile());
        // degradeGpu is false for the default build brand and becomes true once Build.BRAND is set
        // as shown, so the profile is computed again on each deviceProfile() call.
        assertFalse(profile.getBoolean("degradeGpu"));
        assertEquals(35, profile.getInt("sdk"));
        assertFalse(profile.getBoolean("harmony"));
        ShadowBuild.setBrand("HONOR");
        assertTrue(new JSONObject(bridge.deviceProfile()).getBoolean("degradeGpu"));
    }

    @Test
    public void openUrlShareTextAndClipboard() {
        // openUrl accepts the https address and starts an ACTION_VIEW intent; plain http and null
        // give false.
        assertTrue(bridge.openUrl("https://example.com/help"));
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertFalse(bridge.openUrl("http://example.com/"));
        assertFalse(bridge.openUrl(null));
        assertTrue(bridge.shareText("主题", "正文"));
        // The started intent carries the send intent in EXTRA_INTENT, the way a chooser made with
        // Intent.createChooser does.
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals("主题", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("正文", send.getStringExtra(Intent.EXTRA_TEXT));
        // An empty subject and text give false.
        assertFalse(bridge.shareText("", ""));
        // An empty clipboard reads as an empty string, not null.
        assertEquals("", bridge.readClipboard());
        ((ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE))
                .setPrimaryClip(ClipData.newPlainText("x", "剪贴板"));
        assertEquals("剪贴板", bridge.readClipboard());
    }

    @Test
    public void consoleErrorsAreLoggedAndAllMessagesHandled() {
        FileChooserChromeClient chrome = (FileChooserChromeClient) shadowOf(content).getWebChromeClient();
        // The log is cleared first so only the two messages below are counted.
        ShadowLog.clear();
        // Both levels return true, so the WebView treats every message as handled; only the ERROR
        // message is written to Log under tag KXDN, at Log.ERROR.
        assertTrue(chrome.onConsoleMessage(new ConsoleMessage("info", "a.js", 1, ConsoleMessage.MessageLevel.LOG)));
        assertTrue(chrome.onConsoleMessage(new ConsoleMessage("boom", "a.js", 2, ConsoleMessage.MessageLevel.ERROR)));
        assertEquals(1, ShadowLog.getLogsForTag("KXDN").size());
        assertEquals(Log.ERROR, ShadowLog.getLogsForTag("KXDN").get(0).type);
    }
}
