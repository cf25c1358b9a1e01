/*
 * Wraps one InterceptorChain in a final field.
 */
package entries;

import loader.InterceptorChain;

public final class InterceptorEntry {
    public final InterceptorChain chain;

    public InterceptorEntry(InterceptorChain chain) {
        this.chain = chain;
    }
}
