package purchase;

import java.util.LinkedHashMap;
import java.util.Objects;

/**
 * A started WeChat payment order that may need to be saved for later return.
 *
 * <ul>
 *  <li>{@link #orderId} the order id.</li>
 *  <li>{@link #token} the server-issued entitlement token.</li>
 *  <li>{@link #productId} the product.</li>
 *  <li>{@link #params} the response keys the launch needs.</li>
 *  <li>{@link #scene} the launch scene.</li>
 * </ul>
 */
public final class PurchaseOrder {
    public final String orderId;
    public final String token;
    public final String productId;
    /**
     * The map keeps insertion order. A NATIVE order holds qrImage and expiresAt as strings, and
     * any other order holds each required key.
     */
    public final LinkedHashMap params;
    public final String scene;

    public PurchaseOrder(String orderId, String token, String productId, LinkedHashMap params, String scene) {
        this.orderId = orderId;
        this.token = token;
        this.productId = productId;
        this.params = params;
        this.scene = scene;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof PurchaseOrder)) {
            return false;
        }
        PurchaseOrder other = (PurchaseOrder) o;
        // orderId, token and params are compared with equals directly, so they must be non-null.
        // productId and scene may be null here.
        if (!orderId.equals(other.orderId)) {
            return false;
        }
        if (!token.equals(other.token)) {
            return false;
        }
        if (!Objects.equals(productId, other.productId)) {
            return false;
        }
        if (!params.equals(other.params)) {
            return false;
        }
        if (!Objects.equals(scene, other.scene)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Every field is dereferenced, so hashing throws if any field is null, including productId
        // and scene.
        int h1 = orderId.hashCode() * 31;
        int h2 = (token.hashCode() + h1) * 31;
        int h3 = (productId.hashCode() + h2) * 31;
        int h4 = (params.hashCode() + h3) * 31;
        return scene.hashCode() + h4;
    }

    @Override
    public final String toString() {
        return "PurchaseOrder(id=" + orderId + ", token=" + token + ", productId=" + productId + ", params=" + params + ", scene=" + scene + ")";
    }
}
