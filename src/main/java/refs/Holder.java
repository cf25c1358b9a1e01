/*
 * The field is volatile, so a write on one thread is visible to reads on another.
 */
package refs;

/** A mutable String handed between threads. */
public final class Holder {
    public volatile String value;
}
