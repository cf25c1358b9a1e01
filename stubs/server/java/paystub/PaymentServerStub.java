// Stand-in for the payment server that WechatPay.getBaseUrl() names, which can't be had here.
// It runs on https://localhost inside the test JVM (mockwebserver3 + okhttp-tls), makes real orders
// from each request, and keeps every order CREATED (unpaid) unless a test's own call sets it.
package paystub;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.imageio.ImageIO;
import javax.net.ssl.HttpsURLConnection;

import mockwebserver3.Dispatcher;
import mockwebserver3.MockResponse;
import mockwebserver3.MockWebServer;
import mockwebserver3.RecordedRequest;
import okhttp3.HttpUrl;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

import org.json.JSONObject;

public final class PaymentServerStub extends Dispatcher {
    private static PaymentServerStub shared;

    /** The stand-in for this JVM, started on first use; the kxdn.pay.url setting points at it. */
    public static synchronized PaymentServerStub shared() throws IOException {
        if (shared == null) {
            HeldCertificate cert = new HeldCertificate.Builder().commonName("localhost")
                    .addSubjectAlternativeName("localhost").build();
            HttpsURLConnection.setDefaultSSLSocketFactory(new HandshakeCertificates.Builder()
                    .addTrustedCertificate(cert.certificate()).build().sslSocketFactory());
            MockWebServer server = new MockWebServer();
            server.useHttps(new HandshakeCertificates.Builder().heldCertificate(cert).build().sslSocketFactory());
            shared = new PaymentServerStub();
            server.setDispatcher(shared);
            server.start(InetAddress.getByName("localhost"), 0);
            shared.baseUrl = "https://localhost:" + server.getPort();
        }
        System.setProperty("kxdn.pay.url", shared.baseUrl);
        return shared;
    }

    /** One order: status CREATED, PAID, CANCELED or CLOSED. */
    public static final class Order {
        public final String id;
        public final String token;
        public final String productId;
        public volatile String status = "CREATED";

        Order(String id, String token, String productId) {
            this.id = id;
            this.token = token;
            this.productId = productId;
        }
    }

    public String baseUrl;
    public final Map<String, Order> orders = new ConcurrentHashMap<>();
    private final AtomicLong sequence = new AtomicLong();
    private final SecureRandom random = new SecureRandom();

    /** A test's own call: sets the order's status, as the payment would. */
    public void setStatus(String orderId, String status) {
        orders.get(orderId).status = status;
    }

    /** The redemption code the server gives for a paid order. */
    public static String codeFor(Order order) {
        return "KX-" + sha256(order.id + ":" + order.token).substring(0, 12).toUpperCase();
    }

    @Override
    public MockResponse dispatch(RecordedRequest request) {
        try {
            HttpUrl url = request.getUrl();
            String path = url.encodedPath();
            if ("POST".equals(request.getMethod()) && (path.equals("/api/sampleapp/prepay")
                    || path.equals("/api/sampleapp/qr-prepay"))) {
                JSONObject body = new JSONObject(request.getBody().utf8());
                return json(200, prepay(body.getString("productId"), path.endsWith("qr-prepay")));
            }
            if ("GET".equals(request.getMethod()) && path.startsWith("/api/sampleapp/orders/")) {
                String[] parts = path.substring("/api/sampleapp/orders/".length()).split("/");
                Order order = orders.get(parts[0]);
                if (order == null) return json(404, new JSONObject().put("error", "no such order"));
                if (!order.token.equals(url.queryParameter("token"))) {
                    return json(403, new JSONObject().put("error", "bad token"));
                }
                if (parts.length == 1) return json(200, new JSONObject().put("status", order.status));
                if (parts.length == 2 && parts[1].equals("code")) {
                    return "PAID".equals(order.status) ? json(200, new JSONObject().put("code", codeFor(order)))
                            : json(409, new JSONObject().put("error", "not paid"));
                }
            }
            return json(404, new JSONObject().put("error", "no route"));
        } catch (Exception e) {
            return new MockResponse.Builder().code(400).body(String.valueOf(e)).build();
        }
    }

    private JSONObject prepay(String productId, boolean qr) throws Exception {
        String id = "KX" + System.currentTimeMillis() + sequence.incrementAndGet();
        Order order = new Order(id, hex(16), productId);
        orders.put(id, order);
        JSONObject out = new JSONObject().put("out_trade_no", id).put("entitlement_token", order.token)
                .put("productId", productId);
        if (qr) {
            return out.put("qrImage", "data:image/png;base64," + Base64.getEncoder().encodeToString(qrPng(id)))
                    .put("expiresAt", System.currentTimeMillis() + 5 * 60_000L);
        }
        // The launch parameters, signed as WeChat's v2 API signs them: MD5 of the sorted pairs and key.
        TreeMap<String, String> p = new TreeMap<>();
        // appid and partnerid are fixed here and prepayid is random hex made locally. In WeChat's
        // v2 flow the prepay id comes back from WeChat's unified order call for the merchant's own
        // app id, so these parameters cannot start a real WeChat payment.
        p.put("appid", "YOUR_WECHAT_APP_ID");
        p.put("partnerid", "1900000001");
        p.put("prepayid", "wx" + hex(12));
        p.put("package", "Sign=WXPay");
        p.put("noncestr", hex(8));
        p.put("timestamp", String.valueOf(System.currentTimeMillis() / 1000));
        StringBuilder signed = new StringBuilder();
        for (Map.Entry<String, String> e : p.entrySet()) {
            out.put(e.getKey(), e.getValue());
            signed.append(e.getKey()).append('=').append(e.getValue()).append('&');
        }
        signed.append("key=stand-in-merchant-key");
        byte[] md5 = MessageDigest.getInstance("MD5").digest(signed.toString().getBytes("UTF-8"));
        return out.put("sign", toHex(md5).toUpperCase());
    }

    /** A 21×21 black-and-white grid drawn from the order id's digest, scaled 4×, as PNG. */
    private static byte[] qrPng(String orderId) throws IOException {
        String bits = sha256(orderId) + sha256(orderId + "#");
        // The grid has no finder patterns or error correction, so unlike a real payment QR code it
        // encodes nothing a scanner can read; it only gives each order its own image.
        BufferedImage img = new BufferedImage(84, 84, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 84; y++) {
            for (int x = 0; x < 84; x++) {
                int cell = (y / 4) * 21 + x / 4;
                boolean dark = (Character.digit(bits.charAt(cell % bits.length()), 16) >> (cell % 4) & 1) == 1;
                img.setRGB(x, y, dark ? 0x000000 : 0xFFFFFF);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    private static MockResponse json(int code, JSONObject body) {
        return new MockResponse.Builder().code(code).addHeader("Content-Type", "application/json")
                .body(body.toString()).build();
    }

    private String hex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        return toHex(b);
    }

    private static String sha256(String text) {
        try {
            return toHex(MessageDigest.getInstance("SHA-256").digest(text.getBytes("UTF-8")));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) sb.append(String.format("%02x", b));
        return sb.toString();
    }
}
