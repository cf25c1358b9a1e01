/*
 * Runs on the main handler and sends the payload, serialized as a JSON string, to
 * WechatPay.callback. When no callback is registered at that moment, the payload is dropped.
 */
package purchase;

import org.json.JSONObject;

import app.bridge.WebBridge;

/** Posts a JSON payload to the registered web callback, if any. */
public final class ResultPoster implements Runnable {
    public final int kind;
    public final JSONObject payload;

    public ResultPoster(JSONObject payload, int kind) {
        this.kind = kind;
        this.payload = payload;
    }

    @Override
    public final void run() {
        // Both branches currently deliver the payload in the same way.
        switch (kind) {
            case 0: {
                WebBridge callback = WechatPay.callback;
                if (callback != null) {
                    callback.postJson(payload.toString());
                }
                return;
            }
            default: {
                WebBridge callback = WechatPay.callback;
                if (callback != null) {
                    callback.postJson(payload.toString());
                }
                return;
            }
        }
    }
}
