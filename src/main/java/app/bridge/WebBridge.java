/*
 * A Fetchable whose kind picks what fetch produces, plus a helper that hands payment JSON to the
 * page's result function on the UI thread.
 */
package app.bridge;

import com.cyvatro.kaixindanao.MainActivity;

import function.Fetchable;
import purchase.WechatPay;

/**
 * kind 0: makes the activity's {@link BackupExporter}; kind 1: posts payment results to the page;
 * kind 3: polls the status of a resumed payment.
 */
public final class WebBridge implements Fetchable {
  public final int kind;
  public final Object target;

  public WebBridge(int kind, Object target) { this.kind = kind; this.target = target; }

  @Override public Object fetch() {
    switch (kind) {
      case 0: return new BackupExporter((MainActivity) target);
      // Every kind except 0 polls the payment status.
      default: return WechatPay.pollStatus();
    }
  }

  /** Calls the page's window.__kxdnPayResult with the JSON, when the page defines it. */
  public void postJson(String json) {
    MainActivity activity = (MainActivity) target;
    // json is spliced into the script as a literal, so it must already be valid JSON text.
    activity.runOnUiThread(new ScriptRunner(activity,
        "if (typeof window.__kxdnPayResult === 'function') window.__kxdnPayResult(" + json + ");"));
  }
}
