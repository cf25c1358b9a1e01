/*
 * Carries one backup export across its steps: the activity, a staging file in the cache directory,
 * and the request id the page supplied. deliverResult ends the export by dropping the shared
 * in-progress flag and posting a JSON status to the page on the UI thread.
 */
package app.bridge;

import android.net.Uri;
import android.util.AtomicFile;
import android.webkit.ValueCallback;

import com.cyvatro.kaixindanao.MainActivity;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

/** The file chooser's waiting callback and the state of a backup export to a document. */
public final class BackupExporter {
  /** True while an export runs; only one may run at a time. */
  public static final AtomicBoolean inProgress = new AtomicBoolean();

  public final MainActivity activity;
  public final AtomicFile stagingFile;
  public ValueCallback<Uri[]> callback;
  /**
   * Volatile because SaveFileLauncher sets it and deliverResult reads it, possibly on the thread
   * that copies the file.
   */
  public volatile String requestId;

  public BackupExporter(MainActivity activity) {
    this.activity = activity;
    this.stagingFile = new AtomicFile(new File(activity.getCacheDir(), "backup-export.json"));
  }

  /** Ends the export and tells the page through window.__kxdnBackupResult. */
  public void deliverResult(String status) {
    // Cleared before the JSON is built, so the flag drops even when a JSONException makes the
    // method return without telling the page.
    inProgress.set(false);
    String result;
    try {
      result = new JSONObject().put("requestId", requestId).put("status", status).toString();
    } catch (JSONException e) {
      return;
    }
    activity.runOnUiThread(new ScriptRunner(activity,
        "if (typeof window.__kxdnBackupResult === 'function') window.__kxdnBackupResult(" + result + ");"));
  }
}
