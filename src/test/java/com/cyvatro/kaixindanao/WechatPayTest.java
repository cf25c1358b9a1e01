/*
 * Robolectric tests of the WeChat payment paths reached through MainActivity.JsBridge. Each bridge
 * call starts a purchase, a check, a recovery or an acknowledgement, and its outcome arrives later
 * as a __kxdnPayResult(...) script on the page. result() waits for that script by requestId and
 * parses it. Orders live on the shared PaymentServerStub, and a test marks one paid or closed by
 * setting its status there. WechatPay keeps static state, paymentState and deliveryGate, across
 * tests, so @Before resets it. @After aims kxdn.pay.url back at the server after tests that point
 * it at an unreachable port.
 */
package com.cyvatro.kaixindanao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.LinkedHashMap;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import paystub.PaymentServerStub;
import purchase.PendingOrderStore;
import purchase.PurchaseCallback;
import purchase.PurchaseOrder;
import purchase.WechatPay;

@RunWith(RobolectricTestRunner.class)
public class WechatPayTest {
    MainActivity.JsBridge bridge;
    PaymentServerStub server;

    @Before
    public void launch() throws Exception {
        Launch.start();
        bridge = Launch.bridge;
        server = Launch.server;
        PendingOrderStore state = WechatPay.paymentState;
        // Left over from an earlier test, delivering would make new starts answer busy, and a
        // pending order would turn them into pending-order or relaunches.
        state.delivering = false;
        state.pendingOrderId = null;
        state.queued = null;
        // Frees a gate a test may have left held, so results reach the page again.
        WechatPay.deliveryGate.release();
    }

    @After
    public void pointAtTheStandIn() {
        // Several tests aim the URL at localhost:1, where nothing answers; restoring it here keeps
        // later tests on the working server.
        System.setProperty("kxdn.pay.url", server.baseUrl);
    }

    /** The page's payment result for the request. */
    static JSONObject result(String requestId) throws Exception {
        // Waits for a page script containing both an opening {"ok": and this requestId, which ties
        // the final result to the call that asked for it.
        return payload(Launch.await("{\"ok\":", "\"requestId\":\"" + requestId + "\""));
    }

    static JSONObject payload(String script) throws Exception {
        // 16 is the length of "__kxdnPayResult(", and the end is the last ')', so any parentheses
        // inside the JSON are kept.
        return new JSONObject(script.substring(script.indexOf("__kxdnPayResult(") + 16, script.lastIndexOf(')')));
    }

    /** Buys by QR and gives the new order's id. */
    String qrOrder(String productId, String requestId) throws Exception {
        bridge.startWechatQrPurchase(productId, requestId);
        return result(requestId).getString("orderId");
    }

    @Test
    public void availability() throws Exception {
        // In-app payment reports unavailable while QR pay is reachable through the server.
        assertFalse(bridge.payAvailable());
        assertTrue(bridge.qrPayAvailable());
        // Nothing listens on port 1, so QR pay turns unavailable and a start ends with reason
        // unavailable.
        System.setProperty("kxdn.pay.url", "http://localhost:1");
        assertFalse(bridge.qrPayAvailable());
        bridge.startWechatQrPurchase("gem", "u1");
        assertEquals("unavailable", result("u1").getString("reason"));
    }

    @Test
    public void qrPurchaseShowsTheCodeAndWaits() throws Exception {
        long now = System.currentTimeMillis();
        bridge.startWechatQrPurchase("gem", "q1");
        // The QR flow sends two messages for one request. First comes the code: waiting, a PNG
        // data URL and an expiry later than the start. Then comes the final ok result, still
        // waiting because the order stays unpaid, and the order is kept pending.
        JSONObject qr = payload(Launch.await("\"requestId\":\"q1\"", "qrImage"));
        assertTrue(qr.getBoolean("waiting"));
        assertTrue(qr.getString("qrImage").startsWith("data:image/png;base64,"));
        assertTrue(qr.getLong("expiresAt") > now);
        JSONObject done = result("q1");
        assertTrue(done.getBoolean("ok"));
        assertTrue(done.getBoolean("waiting"));
        assertEquals("gem", server.orders.get(done.getString("orderId")).productId);
        assertTrue(bridge.hasPendingWechatPurchase());
    }

    @Test
    public void checkGivesTheCodeOnlyOncePaid() throws Exception {
        String orderId = qrOrder("gem", "c0");
        // The server keeps the order CREATED, so the check answers unconfirmed. After setStatus
        // PAID, the same check returns ok with this orderId and the code the server derives from
        // the order's id and token.
        bridge.checkWechatPurchase("c1");
        assertEquals("unconfirmed", result("c1").getString("reason"));
        server.setStatus(orderId, "PAID");
        bridge.checkWechatPurchase("c2");
        JSONObject paid = result("c2");
        assertTrue(paid.getBoolean("ok"));
        assertEquals(orderId, paid.getString("orderId"));
        assertEquals(PaymentServerStub.codeFor(server.orders.get(orderId)), paid.getString("code"));
    }

    @Test
    public void acknowledgeRemovesOnlyTheSavedOrderAndReleasesHeldResults() throws Exception {
        String orderId = qrOrder("gem", "k0");
        // An id that is not the saved order returns false and keeps the pending one.
        assertFalse(bridge.acknowledgeWechatPurchase("another"));
        assertTrue(bridge.hasPendingWechatPurchase());
        // A result that finishes while an acknowledgement runs waits at the gate.
        WechatPay.deliveryGate.busy = true;
        bridge.checkWechatPurchase("k1");
        // The check runs off the main thread, so the test polls up to 2000 × 10 ms (20 s) for the
        // gate to hold its result. Idling the main looper then shows nothing for k1 reached the
        // page.
        for (int i = 0; i < 2000 && WechatPay.deliveryGate.held == null; i++) Thread.sleep(10);
        Launch.idle();
        assertFalse(Launch.page.scripts.toString().contains("\"k1\""));
        WechatPay.deliveryGate.busy = false;
        // Clearing busy and acknowledging the saved order returns true, drops the order, and lets
        // the held k1 result through, which reads unconfirmed because the order was never paid.
        assertTrue(bridge.acknowledgeWechatPurchase(orderId));
        assertFalse(bridge.hasPendingWechatPurchase());
        assertEquals("unconfirmed", result("k1").getString("reason"));
    }

    @Test
    public void inAppPurchaseLaunchesThroughTheSdk() throws Exception {
        // The first in-app start creates an order and ends with reason launch.
        bridge.startWechatPurchase("gem", "a1");
        assertEquals("launch", result("a1").getString("reason"));
        assertTrue(bridge.hasPendingWechatPurchase());
        int orders = server.orders.size();
        // A different product is refused while that order is pending. The same product relaunches
        // the saved order, as the unchanged order count on the server shows.
        bridge.startWechatPurchase("coin", "a2");
        assertEquals("pending-order", result("a2").getString("reason"));
        bridge.startWechatPurchase("gem", "a3");
        assertEquals("launch", result("a3").getString("reason"));
        assertEquals(orders, server.orders.size());
    }

    @Test
    public void recoverGivesTheCodeOrClosesTheOrder() throws Exception {
        // Without a saved order, recover answers noorder. Once the order is paid it returns the
        // code, and when the server reports CLOSED it answers closed and forgets the order.
        bridge.recoverWechatPurchase("r0");
        assertEquals("noorder", result("r0").getString("reason"));
        String orderId = qrOrder("gem", "r1");
        server.setStatus(orderId, "PAID");
        bridge.recoverWechatPurchase("r2");
        assertEquals(PaymentServerStub.codeFor(server.orders.get(orderId)), result("r2").getString("code"));
        server.setStatus(orderId, "CLOSED");
        bridge.recoverWechatPurchase("r3");
        assertEquals("closed", result("r3").getString("reason"));
        assertFalse(bridge.hasPendingWechatPurchase());
    }

    @Test
    public void aSecondPaymentWhileOneRunsIsBusy() throws Exception {
        // Set by hand to look like a delivery in progress, which makes a new start answer busy.
        WechatPay.paymentState.delivering = true;
        bridge.startWechatPurchase("gem", "b1");
        assertEquals("busy", result("b1").getString("reason"));
    }

    @Test
    public void resumeFlushesThePendingRequestAndPauseCancelsIt() throws Exception {
        PendingOrderStore state = WechatPay.paymentState;
        state.requestId = "f1";
        state.pendingOrderId = "f1";
        // With requestId and pendingOrderId both f1, a pause then resume and 700 ms of main-looper
        // time are enough to deliver noorder and clear pendingOrderId.
        Launch.controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        assertEquals("noorder", result("f1").getString("reason"));
        assertNull(state.pendingOrderId);
        // Waits, up to 20 s, for that delivery to end, so delivering does not affect the next
        // step.
        for (int i = 0; i < 2000 && state.delivering; i++) Thread.sleep(10);
        state.pendingOrderId = "f2";
        // A pause right after resume cancels the scheduled work: a full second later
        // pendingOrderId is still f2.
        Launch.controller.pause().resume().pause();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("f2", state.pendingOrderId);
    }

    @Test
    public void resolverOutcomes() throws Exception {
        // An expired QR order is not shown again.
        String orderId = qrOrder("gem", "o1");
        // produce reads the stored order, and handle writes back a copy whose expiresAt is one
        // millisecond in the past.
        PurchaseOrder saved = (PurchaseOrder) WechatPay.resolvePurchase("NATIVE", "").orderSource.produce();
        LinkedHashMap<String, String> params = new LinkedHashMap<>(saved.params);
        params.put("expiresAt", String.valueOf(System.currentTimeMillis() - 1));
        WechatPay.resolvePurchase("NATIVE", "").orderStorage.handle(
                new PurchaseOrder(orderId, saved.token, "gem", params, "NATIVE"));
        // A new QR start for the same product meets the expired saved order and answers qr-expired
        // instead of showing its code again.
        bridge.startWechatQrPurchase("gem", "o2");
        assertEquals("qr-expired", result("o2").getString("reason"));
        // A QR order is not relaunched in the app.
        bridge.startWechatPurchase("gem", "o3");
        assertEquals("pending-order", result("o3").getString("reason"));
        // A cancelled order is dropped.
        server.setStatus(orderId, "CANCELED");
        bridge.checkWechatPurchase("o4");
        assertEquals("closed", result("o4").getString("reason"));
        // Server failures: no prepay, and an unanswered status query.
        System.setProperty("kxdn.pay.url", "https://localhost:1");
        bridge.startWechatQrPurchase("gem", "o5");
        assertEquals("prepay", result("o5").getString("reason"));
        System.setProperty("kxdn.pay.url", server.baseUrl);
        // A fresh order is saved first, so the check has something to query; with the server
        // unreachable the status query ends with reason network.
        qrOrder("gem", "o6");
        System.setProperty("kxdn.pay.url", "https://localhost:1");
        bridge.checkWechatPurchase("o7");
        assertEquals("network", result("o7").getString("reason"));
    }

    @Test
    public void pendingStoreMatchesAndQueuesCallbacks() {
        PendingOrderStore store = new PendingOrderStore();
        store.requestId = "req";
        // createCallback gives a PurchaseCallback only when pendingOrderId is set and equals the
        // given id, carrying the stored requestId; without a pending id, or for another id, it
        // gives null.
        assertNull(store.createCallback(-2, "tx"));
        store.pendingOrderId = "tx";
        assertNull(store.createCallback(-2, "other"));
        assertEquals(new PurchaseCallback(-2, "req"), store.createCallback(-2, "tx"));
        // A second call with the same id gives null.
        assertNull(store.createCallback(-2, "tx"));
        // While one is delivered, the next waits in the single slot; a blank id gives code 0.
        store.pendingOrderId = "tx2";
        assertNull(store.createCallback(-1, " "));
        // takeQueued hands out the waiting callback and leaves delivering true. With the slot
        // empty it returns null and sets delivering false, which ends the delivery chain.
        assertEquals(new PurchaseCallback(0, "req"), store.takeQueued());
        assertTrue(store.delivering);
        assertNull(store.takeQueued());
        assertFalse(store.delivering);
        store.pendingOrderId = "tx3";
        // clearPending clears only when the id equals pendingOrderId.
        store.clearPending("other");
        assertEquals("tx3", store.pendingOrderId);
        store.clearPending("tx3");
        assertNull(store.pendingOrderId);
    }
}
