/*
 * Test harness for the Robolectric tests. start obtains the shared PaymentServerStub, builds
 * MainActivity through its full setup, grabs the KXDN bridge, and swaps in a WebView that only
 * records scripts. idle and await drive the main looper so scripts posted to the page can be
 * inspected.
 */
package com.cyvatro.kaixindanao;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import paystub.PaymentServerStub;

/** Launches MainActivity as the program does, with the payment stand-in running, and records page scripts. */
final class Launch {
    static PaymentServerStub server;

    /** A WebView that keeps every script the app runs in the page. */
    static final class RecordingWebView extends WebView {
        final List<String> scripts = new ArrayList<>();
        ValueCallback<String> lastCallback;

        RecordingWebView(Context context) {
            super(context);
        }

        @Override
        public void evaluateJavascript(String script, ValueCallback<String> resultCallback) {
            // Guarded by the list's own lock, which await also takes while scanning.
            synchronized (scripts) {
                scripts.add(script);
                lastCallback = resultCallback;
            }
        }
    }

    static ActivityController<MainActivity> controller;
    static MainActivity activity;
    static RecordingWebView page;
    static MainActivity.JsBridge bridge;

    static MainActivity start() throws Exception {
        server = PaymentServerStub.shared();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // Read before the swap, because the JavaScript interface was registered on the original
        // WebView.
        bridge = (MainActivity.JsBridge) shadowOf(activity.webView).getJavascriptInterface("KXDN");
        page = new RecordingWebView(activity);
        // Only the field changes. The original WebView stays the content view, so page scripts
        // land in the recorder while requests still reach the real clients.
        activity.webView = page;
        return activity;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until a page script contains each text; fails after 20 s. */
    static String await(String... texts) throws InterruptedException {
        // Polls in 10 ms steps for up to 20 s of wall-clock time, since results can come from
        // other threads.
        long end = System.currentTimeMillis() + 20_000;
        while (System.currentTimeMillis() < end) {
            idle();
            synchronized (page.scripts) {
                next:
                for (String s : page.scripts) {
                    for (String text : texts) {
                        // The labeled continue moves to the next script as soon as one text is
                        // missing; the first script containing every text is returned.
                        if (!s.contains(text)) continue next;
                    }
                    return s;
                }
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no page script with " + java.util.Arrays.toString(texts) + " in " + page.scripts);
    }
}
