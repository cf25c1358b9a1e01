/*
 * Records the page's request id on the exporter, then opens the create-document picker for a JSON
 * file with the suggested name.
 */
package bridge;

import android.content.Intent;

import app.bridge.BackupExporter;

/** Opens the system "create document" screen for the staged backup (result 7101). */
public final class SaveFileLauncher implements Runnable {
  public final BackupExporter exporter;
  public final String requestId;
  public final String filename;

  public SaveFileLauncher(BackupExporter exporter, String requestId, String filename) {
    this.exporter = exporter; this.requestId = requestId; this.filename = filename;
  }

  @Override public void run() {
    // Set before launching, so every later result carries this id, including a launch failure.
    exporter.requestId = requestId;
    try {
      Intent i = new Intent(Intent.ACTION_CREATE_DOCUMENT);
      i.addCategory(Intent.CATEGORY_OPENABLE);
      i.setType("application/json");
      i.putExtra(Intent.EXTRA_TITLE, filename);
      exporter.activity.startActivityForResult(i, 7101);
    } catch (Exception e) {
      // If starting the picker throws, the export ends at once as failed.
      exporter.deliverResult("failed");
    }
  }
}
