/*
 * A one-method interface that the payment, bridge and holder classes implement or call for
 * deferred work.
 */
package function;

/** Work that yields one value when fetched. */
public interface Fetchable {
    Object fetch();
}
