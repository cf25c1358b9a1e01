package purchase;

import function.Fetchable;

/** Native-scene wiring adapter. */
public final class NativePurchaseAction implements Fetchable {
    public final String scene;
    public final String productId;

    public NativePurchaseAction(String scene, String productId) {
        this.scene = scene;
        this.productId = productId;
    }

    @Override
    public final Object fetch() {
        // This uses the NATIVE scene with the stored scene as mode, and productId is resolved only
        // when fetched.
        return WechatPay.resolvePurchase("NATIVE", scene).resolve(productId);
    }
}
