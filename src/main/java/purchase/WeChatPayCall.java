/*
 * Runs on the main looper inside the FutureTask that PurchaseAction waits on. It registers the SDK
 * and returns FALSE when WeChat is missing. Otherwise it marks the store's current request id as
 * pending, records it in txHolder for the waiting thread, and builds a PayReq from the order
 * params. If the request cannot be sent, it clears that pending id again.
 */
package purchase;

import android.content.Context;

import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.LinkedHashMap;
import java.util.concurrent.Callable;

import refs.Holder;

/**
 * Native WeChat launch callable. A false return means WeChat is not installed
 * or the SDK refused the request.
 */
public final class WeChatPayCall implements Callable {
    public final Context context;
    public final Holder txHolder;
    public final LinkedHashMap params;

    public WeChatPayCall(Context context, Holder txHolder, LinkedHashMap params) {
        this.context = context;
        this.txHolder = txHolder;
        this.params = params;
    }

    @Override
    public final Object call() {
        IWXAPI api = WXAPIFactory.createWXAPI(context, "YOUR_WECHAT_APP_ID", true);
        api.registerApp("YOUR_WECHAT_APP_ID");
        Boolean result;
        if (!api.isWXAppInstalled()) {
            result = Boolean.FALSE;
        } else {
            PendingOrderStore store = WechatPay.paymentState;
            String transaction;
            // the current request id becomes the pending transaction id
            synchronized (store) {
                // Taking the store lock keeps this write consistent with PendingFlusher and
                // createCallback, which read pendingOrderId under the same lock.
                transaction = store.pendingOrderId = store.requestId;
            }
            // Lets PurchaseAction clear this same id if its wait times out.
            txHolder.value = transaction;
            PayReq req = new PayReq();
            req.appId = (String) params.get("appid");
            req.partnerId = (String) params.get("partnerid");
            req.prepayId = (String) params.get("prepayid");
            req.packageValue = (String) params.get("package");
            req.nonceStr = (String) params.get("noncestr");
            req.timeStamp = (String) params.get("timestamp");
            req.sign = (String) params.get("sign");
            req.transaction = txHolder.value;
            boolean sent = api.sendReq(req);
            // no callback will come for an unsent request
            if (!sent) {
                // The id is dropped only while it is still pending, so a newer id is left
                // untouched.
                store.clearPending(txHolder.value);
            }
            result = sent;
        }
        return result;
    }
}
