package purchase;

/**
 * Reports the pending WeChat request with code 0 through
 * {@link WechatPay#resumePurchase}.
 */
public final class PendingFlusher implements Runnable {
    @Override
    public final void run() {
        PendingOrderStore store = WechatPay.paymentState;
        PurchaseCallback callback;
        // build under the lock, deliver outside it
        synchronized (store) {
            // Passing the pending id back always matches, and err 0 gives code 0 either way.
            // createCallback re-enters this same lock.
            String pending = store.pendingOrderId;
            if (pending == null) {
                callback = null;
            } else {
                callback = store.createCallback(0, pending);
            }
        }
        if (callback != null) {
            // Null means nothing was pending or a delivery is in flight and the callback was
            // queued instead.
            WechatPay.resumePurchase(callback);
        }
    }
}
