/*
 * Caches the initializer's result under the holder's own lock. A null result is not kept, so the
 * next get calls fetch again.
 */
package holder;

import function.Fetchable;

/** Makes its value once, on the first get(), from the initializer. */
public final class SessionHolder {
    public final Fetchable initializer;
    public Object value;

    public SessionHolder(Fetchable initializer) {
        this.initializer = initializer;
    }

    public final synchronized Object get() {
        if (value == null) {
            value = initializer.fetch();
        }
        return value;
    }
}
