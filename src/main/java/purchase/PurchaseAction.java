/*
 * Carries out two steps of the purchase pipeline, chosen by kind. Kind 0 takes a PurchaseOrder and
 * either posts its QR code to the page (NATIVE scene) or launches the WeChat SDK on the main
 * looper, returning whether the launch went out. Any other kind posts the product id to the prepay
 * endpoint and builds a PurchaseOrder holding only the params its scene needs. When a launch wait
 * fails, the pending id in WechatPay.paymentState is cleared, but only if it still matches the id
 * the launch recorded.
 */
package purchase;

import android.content.Context;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

import function.Fetchable;
import helpers.MapUtil;
import util.StringUtil;
import pairs.KeyValue;
import refs.Holder;

/**
 * The pipeline seams used by {@link PurchaseResolver}: kind 0 launches an order,
 * any other kind prepays a product.
 */
public final class PurchaseAction implements Fetchable {

    /**
     * 0 selects the launch branch of execute; any other value selects prepay.
     */
    public final int kind;
    /**
     * For kind 0 this holds the request id written into the QR payload; otherwise it is the scene,
     * where "NATIVE" picks the QR prepay route. fetch passes it on as the product id.
     */
    public final String mode;

    public PurchaseAction(int kind, String mode) {
        this.kind = kind;
        this.mode = mode;
    }

    @Override
    public Object fetch() {
        // Always uses the APP scene with an empty request id.
        return WechatPay.resolvePurchase("APP", "").resolve(mode);
    }

    public Object execute(Object input) throws JSONException {
        switch (this.kind) {
            case 0: {
                String requestId = this.mode;
                PurchaseOrder order = (PurchaseOrder) input;
                // NATIVE orders never reach the SDK; the page shows the QR code and waits for the
                // payment.
                if (Objects.equals(order.scene, "NATIVE")) {
                    Object qrValue = order.params.get("qrImage");
                    if (qrValue == null) {
                        throw new IllegalStateException("Required value was null.");
                    }
                    String qrImage = (String) qrValue;
                    String expiresText = (String) order.params.get("expiresAt");
                    Long expiresAt;
                    if (expiresText != null) {
                        expiresAt = StringUtil.toLongOrNull(expiresText);
                    } else {
                        expiresAt = null;
                    }
                    // A missing or unparsable expiry, such as "abc", throws just as a missing
                    // qrImage does.
                    if (expiresAt == null) {
                        throw new IllegalStateException("Required value was null.");
                    }
                    JSONObject payload = new JSONObject().put("requestId", requestId).put("waiting", true).put("qrImage", qrImage)
                            .put("expiresAt", expiresAt.longValue());
                    // ResultPoster kind 0 delivers the payload on the main handler, and true is
                    // returned right away because the page is now waiting.
                    WechatPay.mainHandler.post(new ResultPoster(payload, 0));
                    return true;
                }
                boolean launched = false;
                Context context = WechatPay.appContext;
                // Every break leaves launched at false; a null context skips the launch entirely.
                launch:
                if (context != null) {
                    LinkedHashMap params = order.params;
                    // A single blank or missing required key is enough to abandon the launch.
                    for (String key : WechatPay.requiredKeys) {
                        CharSequence value = (CharSequence) params.get(key);
                        if (value == null || StringUtil.isBlank(value)) {
                            break launch;
                        }
                    }
                    // The SDK is called only when appid and package equal these exact values;
                    // otherwise the result is false.
                    if (Objects.equals(params.get("appid"), "YOUR_WECHAT_APP_ID")
                            && Objects.equals(params.get("package"), "Sign=WXPay")) {
                        Holder txHolder = new Holder();
                        // An empty holder makes clearPending a no-op if the call never ran, so a
                        // real pending id is not dropped.
                        txHolder.value = "";
                        // the SDK call runs on the main looper; wait at most 5 seconds for it
                        FutureTask task = new FutureTask<>(new WeChatPayCall(context, txHolder, params));
                        WechatPay.mainHandler.post(task);
                        try {
                            // A timeout, an interruption or an exception thrown by the call all go
                            // to the catch block.
                            launched = ((Boolean) task.get(5L, TimeUnit.SECONDS)).booleanValue();
                        } catch (Exception e) {
                            // cancel(false) does not interrupt a call already running, so the
                            // pending id is cleared only if it still equals what the call stored.
                            task.cancel(false);
                            WechatPay.paymentState.clearPending(txHolder.value);
                        }
                    }
                }
                return launched;
            }
            default: {
                String productId = (String) input;
                // For example, NATIVE produces the URL base + "/api/sampleapp/qr-prepay".
                String routePrefix = Objects.equals(mode, "NATIVE") ? "qr-prepay" : "prepay";
                String url = WechatPay.getBaseUrl() + "/api/sampleapp/" + routePrefix;
                JSONObject body = new JSONObject().put("productId", productId).put("channel", "WECHAT");
                JSONObject response = WechatPay.requestJson(url, body);
                // getString throws JSONException when a key is absent, and the exception reaches
                // the caller.
                String orderId = response.getString("out_trade_no");
                String redeemToken = response.getString("entitlement_token");
                if (!StringUtil.isBlank(orderId) && !StringUtil.isBlank(redeemToken)) {
                    LinkedHashMap params;
                    if (Objects.equals(mode, "NATIVE")) {
                        String qrImage = response.getString("qrImage");
                        long expiresAt = response.getLong("expiresAt");
                        // The QR code must be a PNG data URL of at most 1,000,000 characters whose
                        // expiry lies in the future.
                        if (!qrImage.startsWith("data:image/png;base64,") || qrImage.length() > 1000000
                                || expiresAt <= System.currentTimeMillis()) {
                            throw new IllegalArgumentException("Failed requirement.");
                        }
                        KeyValue[] entries = new KeyValue[2];
                        entries[0] = new KeyValue("qrImage", qrImage);
                        // The expiry is stored as text; the launch branch and the resolver's
                        // checkLaunch parse it back with toLongOrNull.
                        entries[1] = new KeyValue("expiresAt", String.valueOf(expiresAt));
                        params = new LinkedHashMap<>(MapUtil.mapCapacity(2));
                        for (KeyValue entry : entries) {
                            params.put(entry.key, entry.value);
                        }
                    } else {
                        List<String> requiredKeys = WechatPay.requiredKeys;
                        int capacity = MapUtil.mapCapacity(requiredKeys.size());
                        // Capacity never drops below 16; a computed 8, for example, becomes 16.
                        params = new LinkedHashMap<>(capacity < 16 ? 16 : capacity);
                        for (String key : requiredKeys) {
                            // A missing key becomes "", which the launch branch's blank check then
                            // refuses.
                            params.put(key, response.optString(key, ""));
                        }
                    }
                    // The order's scene is the mode used for the prepay.
                    return new PurchaseOrder(orderId, redeemToken, productId, params, mode);
                }
                throw new IllegalArgumentException("Failed requirement.");
            }
        }
    }
}
