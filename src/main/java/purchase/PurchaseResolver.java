package purchase;

import java.util.Objects;

import app.bridge.OrderTask;
import util.StringUtil;

/**
 * Resolves the purchase pipeline to a single {@link PurchaseResult}.
 *
 * It orchestrates saved-order lookup, prepay, launch and status query, and
 * maps every outcome into a result. {@link #orderSource} yields the saved
 * pending order, or {@code null} when there is none.
 */
public final class PurchaseResolver {

    public final OrderTask orderSource;
    public final OrderTask orderStorage;
    public final PurchaseAction prepayAction;
    public final OrderTask statusQuery;
    public final OrderTask codeQuery;
    public final PurchaseAction launchAction;
    public final String scene;

    public PurchaseResolver(
        OrderTask orderSource,
        OrderTask orderStorage,
        PurchaseAction prepayAction,
        OrderTask statusQuery,
        OrderTask codeQuery,
        PurchaseAction launchAction,
        String scene
    ) {
        this.orderSource = orderSource;
        this.orderStorage = orderStorage;
        this.prepayAction = prepayAction;
        this.statusQuery = statusQuery;
        this.codeQuery = codeQuery;
        this.launchAction = launchAction;
        this.scene = scene;
    }

    /** Deletes the saved order: "closed" when that succeeds, else "order-storage". */
    public final PurchaseResult dropSavedOrder() {
        // 14 sets bits 2, 4 and 8, so only the reason survives. handle(null) must return a
        // Boolean, or the cast or the unboxing throws.
        return new PurchaseResult(((Boolean) orderStorage.handle(null)).booleanValue() ? "closed" : "order-storage", null, null, false, 14);
    }

    /** Fetches the redemption code for a paid order; a failed or blank code gives "nocode". */
    public final PurchaseResult resultFromCode(PurchaseOrder order) {
        String code;
        try {
            code = (String) codeQuery.handle(order);
        } catch (Exception e) {
            // Any failure of the code query is reported like a blank code.
            return new PurchaseResult("nocode", null, null, false, 14);
        }
        return StringUtil.isBlank(code)
            ? new PurchaseResult("nocode", null, null, false, 14)
            : new PurchaseResult(null, code, order.orderId, false, 9);
    }

    /**
     * Launches the order. A NATIVE order whose {@code expiresAt} param has passed
     * is reported as "qr-expired"; an order without a parsable expiry never expires.
     */
    public final PurchaseResult checkLaunch(PurchaseOrder order) {
        if (Objects.equals(order.scene, "NATIVE")) {
            String expiresText = (String) order.params.get("expiresAt");
            Long parsed;
            long expiresAt;
            // A missing or non-numeric expiresAt becomes Long.MAX_VALUE, so such an order never
            // counts as expired.
            if (expiresText != null && (parsed = StringUtil.toLongOrNull(expiresText)) != null) {
                expiresAt = parsed;
            } else {
                expiresAt = Long.MAX_VALUE;
            }
            // expiresAt is in epoch milliseconds, and an expiry equal to the current time already
            // counts as expired.
            if (expiresAt <= System.currentTimeMillis()) {
                return new PurchaseResult("qr-expired", null, null, false, 14);
            }
        }
        boolean launched = false;
        try {
            // A null or non-Boolean result throws inside the try, so it also counts as not
            // launched.
            launched = (Boolean) launchAction.execute(order);
        } catch (Exception e) {
            // a failed launch counts as not launched
        }
        // 3 clears reason and code, which leaves orderId and waiting true for the caller.
        return launched
            ? new PurchaseResult(null, null, order.orderId, true, 3)
            : new PurchaseResult("launch", null, null, false, 14);
    }

    /** Resolves a purchase of {@code productId}; an unknown status gives "unconfirmed". */
    public final PurchaseResult resolve(String productId) {
        PurchaseOrder order = (PurchaseOrder) orderSource.produce();
        if (order != null) {
            // A saved order for a different product blocks a new purchase until that order is
            // resolved.
            if (!Objects.equals(order.productId, productId)) {
                return new PurchaseResult("pending-order", null, null, false, 14);
            }
            String status;
            try {
                status = (String) statusQuery.handle(order);
            } catch (Exception e) {
                return new PurchaseResult("network", null, null, false, 14);
            }
            // statusQuery must return a non-null String, because a switch on null throws outside
            // the try.
            switch (status) {
                case "PAID":
                    return resultFromCode(order);
                case "CANCELED":
                    return dropSavedOrder();
                case "CREATED":
                    // Only an order started in this resolver's scene is launched again. Any other
                    // scene is reported as pending-order.
                    return Objects.equals(order.scene, scene)
                        ? checkLaunch(order)
                        : new PurchaseResult("pending-order", null, null, false, 14);
                case "CLOSED":
                    return dropSavedOrder();
                default:
                    break;
            }
            return new PurchaseResult("unconfirmed", null, null, false, 14);
        }
        // With no saved order, a new one is prepaid. A prepay failure of any kind maps to
        // "prepay".
        PurchaseOrder prepared;
        try {
            prepared = (PurchaseOrder) prepayAction.execute(productId);
        } catch (Exception e) {
            return new PurchaseResult("prepay", null, null, false, 14);
        }
        // save before launching
        if (!(Boolean) orderStorage.handle(prepared)) {
            // When the save fails, the order is never launched.
            return new PurchaseResult("order-storage", null, null, false, 14);
        }
        return checkLaunch(prepared);
    }

    /**
     * Resolves the saved pending order without launching it:
     * {@code PAID} gives the redemption code, {@code CANCELED} / {@code CLOSED}
     * delete the saved order, anything else gives "unconfirmed".
     */
    public final PurchaseResult resolvePending() {
        // Unlike resolve, this checks neither productId nor scene, and a CREATED order gives
        // "unconfirmed" instead of a relaunch.
        PurchaseOrder order = (PurchaseOrder) orderSource.produce();
        if (order == null) {
            return new PurchaseResult("noorder", null, null, false, 14);
        }
        String status;
        try {
            status = (String) statusQuery.handle(order);
        } catch (Exception e) {
            return new PurchaseResult("network", null, null, false, 14);
        }
        switch (status) {
            case "PAID":
                return resultFromCode(order);
            case "CANCELED":
            case "CLOSED":
                return dropSavedOrder();
            default:
                return new PurchaseResult("unconfirmed", null, null, false, 14);
        }
    }
}
