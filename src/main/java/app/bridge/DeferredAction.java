/*
 * Fetches a PurchaseResult, wraps it as a page event, and then either delivers it or parks it in
 * the shared DeliveryGate. Afterwards it always hands the next queued purchase, if there is one,
 * back to be resumed.
 */
package app.bridge;

import android.util.Log;

import org.json.JSONObject;

import function.Fetchable;
import purchase.DeliveryGate;
import purchase.PurchaseCallback;
import purchase.PurchaseResult;
import purchase.QueuedEvent;
import purchase.WechatPay;

/**
 * Runs one payment step on the "app-payment" thread, delivers its result to the page (held at the
 * gate while an acknowledgement runs), then frees the payment slot for what was queued.
 */
public final class DeferredAction implements Runnable {
  public final Fetchable task;
  public final String requestId;
  public final int kind;

  public DeferredAction(Fetchable task, String requestId, int kind) {
    this.task = task; this.requestId = requestId; this.kind = kind;
  }

  @Override public void run() {
    try {
      PurchaseResult r = (PurchaseResult) task.fetch();
      // ok is true when a code came back or the order is still waiting. For example, a null code
      // with waiting false gives ok false.
      QueuedEvent event = new QueuedEvent(new JSONObject().put("ok", r.code != null || r.waiting)
          .put("requestId", requestId).put("reason", r.reason).put("code", r.code)
          .put("orderId", r.orderId).put("waiting", r.waiting));
      DeliveryGate gate = WechatPay.deliveryGate;
      // The busy check and the parking both happen under the gate's lock, as release does. So
      // release either sees this held event or has already run before busy is read.
      synchronized (gate) {
        if (gate.busy) {
          gate.held = event;
          return;
        }
      }
      WechatPay.deliver(event);
    } catch (Exception e) {
      Log.w("KXDN", "payment step failed", e);
    } finally {
      // Runs after a delivery, a parked event or an exception alike, so one failed step never
      // stalls the queued purchase.
      PurchaseCallback next = WechatPay.paymentState.takeQueued();
      if (next != null) WechatPay.resumePurchase(next);
    }
  }
}
