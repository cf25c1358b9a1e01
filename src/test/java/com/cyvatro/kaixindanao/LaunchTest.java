/*
 * Checks that launching MainActivity leaves a real WebView with the KXDN bridge and the
 * file-chooser client, loads the game's index page, and serves that page from the app's assets
 * through the asset client.
 */
package com.cyvatro.kaixindanao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.bridge.AssetWebViewClient;
import app.bridge.FileChooserChromeClient;
import util.IoUtils;

/** The README's start command runs this: MainActivity launched with the payment stand-in running. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    /**
     * A minimal GET request for a URL, marked as main-frame with no headers, which is enough to
     * drive shouldInterceptRequest.
     */
    static WebResourceRequest get(final String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return null; }
        };
    }

    @Test
    public void launchesTheGamePage() throws Exception {
        MainActivity activity = Launch.start();
        WebView wv = (WebView) shadowOf(activity).getContentView();
        // The content view must differ from the recording WebView, which Launch stored only in the
        // activity's webView field.
        assertTrue(wv != Launch.page && wv != null);
        assertNotNull(shadowOf(wv).getJavascriptInterface("KXDN"));
        assertTrue(shadowOf(wv).getWebChromeClient() instanceof FileChooserChromeClient);
        String url = "https://appassets.androidplatform.net/assets/www/index.html";
        assertEquals(url, shadowOf(wv).getLastLoadedUrl());
        // Intercepting the loaded URL itself shows that the https asset host with the /assets/
        // prefix maps onto www/ inside the app's assets.
        WebResourceResponse r = shadowOf(wv).getWebViewClient().shouldInterceptRequest(wv, get(url));
        assertTrue(shadowOf(wv).getWebViewClient() instanceof AssetWebViewClient);
        assertEquals("text/html", r.getMimeType());
        // The served bytes must equal the raw asset file, so the page is delivered unchanged.
        assertEquals(new String(IoUtils.readBytes(activity.getAssets().open("www/index.html")), "UTF-8"),
                new String(IoUtils.readBytes(r.getData()), "UTF-8"));
    }
}
