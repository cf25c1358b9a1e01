/*
 * Sizes a HashMap for a known entry count under the default 0.75 load factor.
 */
package helpers;

public final class MapUtil {

    /** The initial HashMap capacity that holds {@code expectedSize} entries without a resize. */
    public static int mapCapacity(int expectedSize) {
        // Example: 2 gives 3, and 12 gives 12 / 0.75 + 1 = 17.
        if (expectedSize < 3) {
            return expectedSize + 1;
        }
        return (int) (expectedSize / 0.75f + 1.0f);
    }
}
