/*
 * Holds either an activity or a list of RequestInterceptors, with the other field null, and maps
 * asset paths to a content type and a text encoding for web responses.
 */
package loader;

import com.cyvatro.kaixindanao.MainActivity;

import java.util.List;
import java.util.Locale;

/**
 * Either the assets handler of a rule ({@link #activity} opens the assets) or the client's list of
 * rules ({@link #interceptors}).
 */
public final class InterceptorChain {
    public final MainActivity activity;
    public final List<RequestInterceptor> interceptors;

    public InterceptorChain(MainActivity activity) {
        this.activity = activity;
        this.interceptors = null;
    }

    public InterceptorChain(List<RequestInterceptor> interceptors) {
        this.activity = null;
        this.interceptors = interceptors;
    }

    /** The mime type for an asset path, by its extension. */
    public static String mimeType(String path) {
        // Locale.US keeps the lowercasing independent of the device locale, so "INDEX.HTML" still
        // matches html.
        String name = path.toLowerCase(Locale.US);
        // Takes the text after the last dot, so "a.tar.gz" yields "gz". With no dot, lastIndexOf
        // returns -1 and the whole name becomes the extension, so "readme" falls to octet-stream.
        String ext = name.substring(name.lastIndexOf('.') + 1);
        switch (ext) {
            case "html": case "htm": return "text/html";
            case "js": case "mjs": return "text/javascript";
            case "css": return "text/css";
            case "json": return "application/json";
            case "txt": return "text/plain";
            case "svg": return "image/svg+xml";
            case "png": return "image/png";
            case "jpg": case "jpeg": return "image/jpeg";
            case "gif": return "image/gif";
            case "webp": return "image/webp";
            case "ico": return "image/x-icon";
            case "wasm": return "application/wasm";
            case "mp3": return "audio/mpeg";
            case "ogg": return "audio/ogg";
            case "wav": return "audio/wav";
            case "mp4": return "video/mp4";
            case "woff": return "font/woff";
            case "woff2": return "font/woff2";
            case "ttf": return "font/ttf";
            // Unknown or missing extensions fall back to a generic binary type.
            default: return "application/octet-stream";
        }
    }

    /** UTF-8 for text types, null for binary ones. */
    public static String encoding(String path) {
        String mime = mimeType(path);
        // JSON and SVG count as text even though their types don't start with text/. For example,
        // "a.svg" gives utf-8 and "a.png" gives null.
        return mime.startsWith("text/") || mime.equals("application/json") || mime.equals("image/svg+xml")
                ? "utf-8" : null;
    }
}
