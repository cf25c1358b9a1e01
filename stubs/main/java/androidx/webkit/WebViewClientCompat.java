// Stand-in for androidx.webkit.WebViewClientCompat, which no registry here serves: a plain
// WebViewClient subclass, so AssetWebViewClient compiles and runs on the framework client.
package androidx.webkit;

import android.webkit.WebViewClient;

/**
 * Unlike the androidx class, adds none of its compat callbacks, such as onSafeBrowsingHit.
 */
public class WebViewClientCompat extends WebViewClient {
}
