/*
 * Copies the staged backup into the chosen document in one piece, then reports "saved" or "failed"
 * through the exporter.
 */
package bridge;

import android.net.Uri;

import java.io.InputStream;
import java.io.OutputStream;

import app.bridge.BackupExporter;
import util.IoUtils;

/** Copies the staged backup into the chosen document, off the main thread. */
public final class ExportCopyTask implements Runnable {
  public final BackupExporter exporter;
  public final Uri uri;
  public final int kind;

  public ExportCopyTask(BackupExporter exporter, Uri uri, int kind) {
    this.exporter = exporter; this.uri = uri; this.kind = kind;
  }

  @Override public void run() {
    // Both streams close before any result is reported. An exception while opening, reading,
    // writing or closing yields "failed" and skips "saved".
    try (InputStream in = exporter.stagingFile.openRead();
         OutputStream out = exporter.activity.getContentResolver().openOutputStream(uri)) {
      out.write(IoUtils.readBytes(in));
    } catch (Exception e) {
      exporter.deliverResult("failed");
      return;
    }
    exporter.deliverResult("saved");
  }
}
