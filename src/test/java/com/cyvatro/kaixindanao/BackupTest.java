/*
 * Robolectric tests of the bridge's backup features: saving and loading, export through the
 * create-document picker, the web file chooser, the diagnostic log and the crash handler. Each
 * test starts a fresh activity through Launch and waits for results by matching text in the
 * scripts the recording WebView captured.
 */
package com.cyvatro.kaixindanao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import app.bridge.BackupExporter;
import app.bridge.CrashHandler;

@RunWith(RobolectricTestRunner.class)
public class BackupTest {
    MainActivity activity;
    MainActivity.JsBridge bridge;

    @Before
    public void launch() throws Exception {
        activity = Launch.start();
        bridge = Launch.bridge;
        // The flag is static, so it is cleared here; otherwise an export left running by one test
        // could refuse the next.
        BackupExporter.inProgress.set(false);
    }

    /** A chooser callback that records what it was given. */
    static final class Answers implements ValueCallback<Uri[]> {
        final List<Uri[]> values = new ArrayList<>();

        @Override
        public void onReceiveValue(Uri[] value) {
            values.add(value);
        }
    }

    @Test
    public void backupRoundTrips() {
        // Before any save the backup reads as an empty string, and empty text is refused.
        assertEquals("", bridge.loadBackup());
        assertFalse(bridge.saveBackup(""));
        assertTrue(bridge.saveBackup("{\"level\":1}"));
        assertTrue(bridge.saveBackup("{\"level\":2}"));
        // The second save replaced the first and left no temporary file behind.
        assertEquals("{\"level\":2}", bridge.loadBackup());
        assertFalse(new File(activity.getFilesDir(), "backup.json.tmp").exists());
    }

    @Test
    public void exportCopiesTheTextIntoTheChosenDocument() throws Exception {
        // Empty text is refused, e1 starts an export, and e2 is refused while e1 is still running.
        assertFalse(bridge.saveBackupFile("", "save.json", "e0"));
        assertTrue(bridge.saveBackupFile("{\"coins\":9}", "save.json", "e1"));
        assertFalse(bridge.saveBackupFile("{}", "other.json", "e2"));
        // Only e1 reached the picker, with request code 7101, the create-document action and its
        // title passed through.
        IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(7101, started.requestCode);
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, started.intent.getAction());
        assertEquals("save.json", started.intent.getStringExtra(Intent.EXTRA_TITLE));
        Uri doc = Uri.parse("content://docs/save.json");
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        // Registering the stream makes the content resolver hand this buffer to the copy for that
        // URI.
        shadowOf(activity.getContentResolver()).registerOutputStream(doc, written);
        activity.onActivityResult(7101, Activity.RESULT_OK, new Intent().setData(doc));
        // The copy completes asynchronously, so the test waits for the status script instead of
        // asserting at once.
        Launch.await("\"status\":\"saved\"");
        assertTrue(Launch.page.scripts.get(0).contains("\"requestId\":\"e1\""));
        assertEquals("{\"coins\":9}", written.toString("UTF-8"));
        // Delivering the result cleared the flag.
        assertFalse(BackupExporter.inProgress.get());
    }

    @Test
    public void exportCancelledOrWithoutDocument() throws Exception {
        assertTrue(bridge.saveBackupFile("{}", "a.json", "c1"));
        // Drains pending main-looper tasks before the picker result is fed in.
        Launch.idle();
        // A cancelled result reports cancelled even though it carries a document URI.
        activity.onActivityResult(7101, Activity.RESULT_CANCELED, new Intent().setData(Uri.parse("content://x/1")));
        Launch.await("\"status\":\"cancelled\"");
        // c2 is accepted, which shows the cancelled export released the flag.
        assertTrue(bridge.saveBackupFile("{}", "a.json", "c2"));
        Launch.idle();
        // RESULT_OK without an intent has no document, so the export ends as failed.
        activity.onActivityResult(7101, Activity.RESULT_OK, null);
        Launch.await("\"status\":\"failed\"");
    }

    @Test
    public void fileChooserAnswersEachCallbackOnce() {
        // This is the real content view, not the recording WebView that Launch put in the webView
        // field.
        WebView content = (WebView) shadowOf(activity).getContentView();
        WebChromeClient chrome = shadowOf(content).getWebChromeClient();
        Answers first = new Answers();
        Answers second = new Answers();
        assertTrue(chrome.onShowFileChooser(content, first, null));
        assertEquals(7102, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        // A new chooser request answers the still-waiting first callback with null, so at most one
        // callback waits at a time.
        chrome.onShowFileChooser(content, second, null);
        assertEquals(1, first.values.size());
        assertNull(first.values.get(0));
        Uri picked = Uri.parse("content://docs/pick.json");
        activity.onActivityResult(7102, Activity.RESULT_OK, new Intent().setData(picked));
        // The repeated result is dropped: the second callback gets exactly one answer.
        activity.onActivityResult(7102, Activity.RESULT_OK, new Intent().setData(picked));
        assertEquals(1, second.values.size());
        assertSame(picked, second.values.get(0)[0]);
        Answers cancelled = new Answers();
        chrome.onShowFileChooser(content, cancelled, null);
        // A cancelled pick answers null.
        activity.onActivityResult(7102, Activity.RESULT_CANCELED, null);
        assertNull(cancelled.values.get(0));
        Answers waiting = new Answers();
        chrome.onShowFileChooser(content, waiting, null);
        // Destroying the activity answers a still-waiting callback with null.
        Launch.controller.destroy();
        assertEquals(1, waiting.values.size());
        assertNull(waiting.values.get(0));
    }

    @Test
    public void diagnosticLog() {
        bridge.logDiag("first");
        bridge.logDiag("second");
        // Each line gains a "JS: " prefix and a trailing newline, and clearDiag empties the log.
        assertEquals("JS: first\nJS: second\n", bridge.readDiag());
        bridge.clearDiag();
        assertEquals("", bridge.readDiag());
    }

    @Test
    public void crashHandlerLogsACutTraceThenChains() throws Exception {
        Thread.UncaughtExceptionHandler installed = Thread.getDefaultUncaughtExceptionHandler();
        assertTrue(installed instanceof CrashHandler);
        final List<Throwable> chained = new ArrayList<>();
        CrashHandler handler = new CrashHandler(activity, new Thread.UncaughtExceptionHandler() {
            public void uncaughtException(Thread t, Throwable e) {
                chained.add(e);
            }
        });
        // Builds a 3000-character message by replacing a char array's default NUL characters with
        // x.
        RuntimeException crash = new RuntimeException(new String(new char[3000]).replace('\0', 'x'));
        handler.uncaughtException(Thread.currentThread(), crash);
        String log = bridge.readDiag();
        assertEquals(1, log.split("\n").length);
        // The log is a single line: the prefix, 1800 further characters and a newline, so the long
        // message was cut.
        assertEquals(("原生崩溃@" + Thread.currentThread().getName() + ": ").length() + 1800 + 1, log.length());
        // The handler then passes the same throwable to the handler it wraps.
        assertSame(crash, chained.get(0));
        Launch.start();
        // After a relaunch, the default handler is still the very same object.
        assertSame(installed, Thread.getDefaultUncaughtExceptionHandler());
    }
}
