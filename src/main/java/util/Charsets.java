/*
 * A single UTF-8 constant used for the app's text-to-byte conversions.
 */
package util;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/** The charset the app reads and writes its text files in. */
public final class Charsets {
    public static final Charset DEFAULT = StandardCharsets.UTF_8;
}
