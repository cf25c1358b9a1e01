package purchase;

import function.Fetchable;

/** Buys a product by QR code (the NATIVE scene) for the page's request. */
public final class NativePurchaseAction implements Fetchable {
    public final String requestId;
    public final String productId;

    public NativePurchaseAction(String requestId, String productId) {
        this.requestId = requestId;
        this.productId = productId;
    }

    @Override
    public final Object fetch() {
        // This uses the NATIVE scene with the stored request id for the launch, and productId is
        // resolved only when fetched.
        return WechatPay.resolvePurchase("NATIVE", requestId).resolve(productId);
    }
}
