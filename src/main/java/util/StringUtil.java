/*
 * Small static checks on strings: a substring test, a blank test, and lenient number parsing.
 */
package util;

/** String checks shared by the bridge and the payment code. */
public final class StringUtil {

    public static boolean contains(CharSequence text, CharSequence part) {
        return text.toString().contains(part);
    }

    /** True for an empty text or one of white space only. */
    public static boolean isBlank(CharSequence text) {
        // Empty text skips the loop and counts as blank. " \t\n" is blank, " a" is not.
        for (int i = 0; i < text.length(); i++) {
            if (!Character.isWhitespace(text.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    /** The decimal number the text holds, or null when it holds none. */
    public static Long toLongOrNull(String text) {
        try {
            // An optional sign is accepted. "42" gives 42, while "4.2", "" or a value outside
            // Long's range gives null.
            return Long.valueOf(text);
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
