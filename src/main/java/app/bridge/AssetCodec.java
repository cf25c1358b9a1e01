/*
 * Pairs a four-byte HEADER marker with a decode step that never returns a value.
 */
package app.bridge;

/**
 * Marked (encoded) web assets. This build ships plain assets only and has no decoder: decode
 * refuses, so a marked asset falls through to the next rule.
 */
public final class AssetCodec {
  public static final byte[] HEADER = { 'K', 'X', 'E', 'A' };

  /**
   * Throws for every input, including null or empty arrays, so no caller ever receives decoded
   * bytes.
   */
  public static byte[] decode(byte[] data) {
    throw new UnsupportedOperationException("encoded assets are not supported");
  }
}
