/*
 * Runs the steps of one pending purchase order. fetch polls or resolves through the payment class,
 * produce reads the order back from the pending-order file, and handle saves, deletes or queries
 * it. File access holds the shared payment lock, so reads and writes never interleave.
 */
package app.bridge;

import android.net.Uri;
import android.util.AtomicFile;

import java.io.FileOutputStream;
import java.util.LinkedHashMap;

import org.json.JSONException;
import org.json.JSONObject;

import function.Fetchable;
import purchase.PurchaseOrder;
import purchase.WechatPay;
import util.Charsets;

/**
 * Payment steps. kind 1: poll the saved order; 2: resolve it once; 3: read the saved order
 * (produce); 4: save it, or delete it for null (handle); 5: ask the server for its status;
 * 6: ask the server for its redemption code.
 */
public final class OrderTask implements Fetchable {
  public final int kind;

  public OrderTask(int kind) { this.kind = kind; }

  @Override public Object fetch() {
    switch (kind) {
      case 1: return WechatPay.pollStatus();
      // Every kind except 1 resolves the pending purchase.
      default: return WechatPay.resolvePurchase("APP", "").resolvePending();
    }
  }

  /** The saved pending order, or null when there is none. */
  public Object produce() {
    synchronized (WechatPay.lock) {
      AtomicFile file = WechatPay.pendingOrderFile();
      try {
        // Any failure makes produce return null; examples are a missing file, malformed JSON, or a
        // missing orderId or token.
        JSONObject o = new JSONObject(new String(file.readFully(), Charsets.DEFAULT));
        JSONObject saved = o.getJSONObject("params");
        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        // Copies only the keys listed in allKeys, in that order, and skips any the saved params
        // lack.
        for (String key : WechatPay.allKeys) {
          if (saved.has(key)) params.put(key, saved.getString(key));
        }
        // productId and scene are read with optString, so absent values become empty strings
        // instead of failing.
        return new PurchaseOrder(o.getString("orderId"), o.getString("token"), o.optString("productId"), params,
            o.optString("scene"));
      } catch (Exception e) {
        return null;
      }
    }
  }

  public Object handle(Object input) {
    PurchaseOrder order = (PurchaseOrder) input;
    switch (kind) {
      case 4: return save(order);
      case 5: return query(order, "", "status");
      // Every kind except 4 and 5 asks the server for the redemption code.
      default: return query(order, "/code", "code");
    }
  }

  private Boolean save(PurchaseOrder order) {
    synchronized (WechatPay.lock) {
      AtomicFile file = WechatPay.pendingOrderFile();
      if (order == null) {
        file.delete();
        // Success means the base file no longer exists after the delete.
        return !file.getBaseFile().exists();
      }
      FileOutputStream out = null;
      try {
        String text = new JSONObject().put("orderId", order.orderId).put("token", order.token)
            .put("productId", order.productId).put("scene", order.scene)
            .put("params", new JSONObject(order.params)).toString();
        // AtomicFile replaces the old content only at finishWrite, so a write that fails and calls
        // failWrite leaves the previously saved order in place.
        out = file.startWrite();
        out.write(text.getBytes(Charsets.DEFAULT));
        file.finishWrite(out);
        return true;
      } catch (Exception e) {
        if (out != null) file.failWrite(out);
        return false;
      }
    }
  }

  private String query(PurchaseOrder order, String path, String key) {
    try {
      // The id and token are Uri-encoded. For example, orderId "a b" with path "/code" gives base
      // URL plus /api/sampleapp/orders/a%20b/code?token=...
      return WechatPay.requestJson(WechatPay.getBaseUrl() + "/api/sampleapp/orders/" + Uri.encode(order.orderId)
          + path + "?token=" + Uri.encode(order.token), null).getString(key);
    } catch (JSONException e) {
      // A missing key in the reply surfaces as IllegalStateException, not as a checked
      // JSONException.
      throw new IllegalStateException(e);
    }
  }
}
