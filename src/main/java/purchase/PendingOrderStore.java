package purchase;

import java.util.Objects;

import util.StringUtil;

/**
 * The currently awaited payment request and one queued callback.
 *
 * The queue is a single overwritable slot. Every method takes the instance lock.
 */
public final class PendingOrderStore {

    /** True while a callback is being delivered (see {@link #takeQueued()}). */
    public boolean delivering;
    /**
     * The running payment's request id. It becomes pendingOrderId when WeChatPayCall starts a
     * launch, and every callback carries it.
     */
    public String requestId;
    public String pendingOrderId;
    public PurchaseCallback queued;

    /** Drops {@link #pendingOrderId} only if it is still {@code orderId}. */
    public final synchronized void clearPending(String orderId) {
        if (Objects.equals(pendingOrderId, orderId)) {
            pendingOrderId = null;
        }
    }

    /** Takes the queued callback; delivery stays marked in flight only if there was one. */
    public final synchronized PurchaseCallback takeQueued() {
        PurchaseCallback next = queued;
        queued = null;
        // With nothing queued, delivery ends here, so the next createCallback returns its callback
        // directly.
        delivering = next != null;
        return next;
    }

    /**
     * Drops {@link #pendingOrderId} and builds a {@link PurchaseCallback} for it,
     * or returns null when nothing is pending or {@code orderId} names another
     * order. A blank or null {@code orderId} gives code 0, otherwise {@code err}.
     * While a delivery is in flight the callback is stored in {@link #queued}
     * and null is returned.
     */
    public final synchronized PurchaseCallback createCallback(int err, String orderId) {
        String pending = pendingOrderId;
        if (pending == null) {
            return null;
        }
        // A null or blank orderId matches whatever order is pending.
        if (orderId != null && !StringUtil.isBlank(orderId) && !orderId.equals(pending)) {
            return null;
        }
        // The pending id is cleared first, so a second callback for the same order gets null.
        pendingOrderId = null;
        int code = orderId == null || StringUtil.isBlank(orderId) ? 0 : err;
        PurchaseCallback callback = new PurchaseCallback(code, requestId);
        // There is only one slot, so a callback created during delivery replaces any earlier
        // queued one.
        if (delivering) {
            queued = callback;
            return null;
        }
        delivering = true;
        return callback;
    }
}
