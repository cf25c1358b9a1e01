/*
 * Appends diagnostic lines to diag.log in the app's files directory, one synchronized writer at a
 * time, and keeps two 32-byte digest arrays.
 */
package app.bridge;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import util.Charsets;

/** files/diag.log, read and cleared by the page; and the expected signing-certificate digest. */
public final class DiagLog {
  /**
   * The two XOR halves of the expected SHA-256 certificate digest. The maker's value is not part
   * of this code: these are placeholder bytes, which no certificate matches.
   */
  public static final byte[] certDigestA = new byte[32];
  public static final byte[] certDigestB = new byte[32];

  /** Appends one line to files/diag.log. */
  public static synchronized void appendLine(Context ctx, String line) {
    // Opened in append mode so earlier lines stay. An IOException drops the line silently, and the
    // caller never learns of it.
    try (FileOutputStream out = new FileOutputStream(new File(ctx.getFilesDir(), "diag.log"), true)) {
      out.write((line + "\n").getBytes(Charsets.DEFAULT));
    } catch (IOException ignored) {
    }
  }
}
