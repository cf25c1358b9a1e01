/*
 * Static helpers that wrap arrays as lists and turn whole files or streams into bytes or text.
 */
package util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.List;

/** Small file and stream helpers. */
public final class IoUtils {

    public static <T> List<T> asList(T[] items) {
        // Returns a fixed-size list backed by the array: add and remove throw, and set writes
        // through to the array.
        return Arrays.asList(items);
    }

    /** Replaces the file's content with the text. */
    public static void writeText(File file, String text, Charset charset) throws IOException {
        // Without append, an existing file is truncated first and a missing one is created.
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes(charset));
        }
    }

    public static String readText(File file, Charset charset) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            return new String(readBytes(in), charset);
        }
    }

    /** Reads the stream to its end. */
    public static byte[] readBytes(InputStream in) throws IOException {
        // The buffer starts at the larger of the available estimate and 8 KB and grows as needed.
        // The caller's stream is left open.
        ByteArrayOutputStream out = new ByteArrayOutputStream(Math.max(in.available(), 8192));
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
