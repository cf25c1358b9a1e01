/*
 * Starts and tracks in-app payments through one shared object. startPayment checks isAvailable,
 * claims the single payment slot in paymentState and hands the task to a background "app-payment"
 * thread; refusals go to the main thread as JSON with ok false and a reason. pollStatus repeats
 * resolvePurchase while the reason stays retryable. init must run before pendingOrderFile.
 */
package purchase

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.AtomicFile
import app.bridge.DeferredAction
import app.bridge.OrderTask
import app.bridge.WebBridge
import function.Fetchable
import org.json.JSONObject
import java.io.BufferedReader
import java.io.File
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL

/** 微信支付。同一时刻只允许跑一条支付，进行中时新的请求回报 busy。 */
object WechatPay {

    @JvmField @Volatile var callback: WebBridge? = null
    @JvmField @Volatile var appContext: Context? = null
    @JvmField val mainHandler = Handler(Looper.getMainLooper())

    /**
     * startPayment synchronizes on this object when it tests and sets delivering and resets the
     * request fields.
     */
    @JvmField val paymentState = PendingOrderStore().apply { requestId = "" }

    @JvmField val lock = Any()
    @JvmField val requiredKeys = listOf("appid", "partnerid", "prepayid", "package", "noncestr", "timestamp", "sign")
    /**
     * Required keys come first, then the two extra ones, in a list sized exactly to hold all nine.
     */
    @JvmField val allKeys: ArrayList<String> = run {
        val extraKeys = listOf("qrImage", "expiresAt")
        ArrayList<String>(requiredKeys.size + extraKeys.size).apply {
            addAll(requiredKeys)
            addAll(extraKeys)
        }
    }
    @JvmField val pendingFlusher = PendingFlusher()
    @JvmField val deliveryGate = DeliveryGate()

    // 初始化时注入应用 Context。
    @JvmStatic fun init(context: Context) {
        // Keeping the application context, not the caller's, stops this singleton from holding an
        // Activity alive.
        appContext = context.applicationContext
    }

    /** 已配置微信 AppId 且支付地址是合法的 https 地址时可用。 */
    @JvmStatic val isAvailable: Boolean
        get() = !WECHAT_APP_ID.isBlank() && try {
            // URI throws on malformed input and the catch turns that into false; a base URL with a
            // query string or an http scheme is also rejected.
            val uri = URI(getBaseUrl())
            uri.scheme == "https" &&
                !uri.host.isNullOrBlank() &&
                uri.rawUserInfo == null &&
                uri.rawQuery == null &&
                uri.rawFragment == null
        } catch (_: Exception) { false }

    @JvmStatic fun pendingOrderFile(): AtomicFile {
        // Throws IllegalStateException if init has not run yet.
        val context = checkNotNull(appContext)
        // noBackupFilesDir keeps the file out of automatic backups, and AtomicFile makes each
        // write all or nothing.
        return AtomicFile(File(context.noBackupFilesDir, "wechat-pending-order.json"))
    }

    @JvmStatic fun startPayment(requestId: String, task: Fetchable) {
        if (!isAvailable) {
            mainHandler.post(ResultPoster(JSONObject().put("ok", false).put("requestId", requestId)
                .put("reason", "unavailable"), 1))
            return
        }
        var acquired = false
        // Only the flag test and the resets run under the monitor; the busy post happens after it
        // is released.
        synchronized(paymentState) {
            if (!paymentState.delivering) {
                paymentState.delivering = true
                paymentState.requestId = requestId
                paymentState.pendingOrderId = null
                paymentState.queued = null
                acquired = true
            }
        }
        if (!acquired) {
            mainHandler.post(ResultPoster(JSONObject().put("ok", false).put("requestId", requestId)
                .put("reason", "busy"), 1))
            return
        }
        Thread(DeferredAction(task, requestId, 3), "app-payment").start()
    }

    @JvmStatic fun resolvePurchase(scene: String, requestId: String): PurchaseResolver =
        PurchaseResolver(OrderTask(3), OrderTask(4), PurchaseAction(2, scene), OrderTask(5), OrderTask(6), PurchaseAction(0, requestId), scene)

    /** body 为 null 时发 GET，否则以 JSON 发 POST；非 2xx 响应抛异常，不跟随重定向。 */
    @JvmStatic fun requestJson(url: String, body: JSONObject?): JSONObject {
        val connection = URL(url).openConnection() as HttpURLConnection
        connection.requestMethod = if (body == null) "GET" else "POST"
        connection.connectTimeout = 15000
        connection.readTimeout = 15000
        // With redirects off, a 3xx answer reaches the status check below and fails it.
        connection.instanceFollowRedirects = false
        connection.setRequestProperty("Accept", "application/json")
        if (body != null) {
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
        }
        try {
            if (body != null) {
                connection.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            }
            val responseCode = connection.responseCode
            // require throws IllegalArgumentException for any status outside 200 to 299.
            require(responseCode in 200..299) { "Payment HTTP ${connection.responseCode}" }
            val text = BufferedReader(InputStreamReader(connection.inputStream, Charsets.UTF_8), 8192).use { it.readText() }
            return JSONObject(text)
        } finally {
            // Runs on success and on every thrown exception, so the connection is released either
            // way.
            connection.disconnect()
        }
    }

    // 在后台线程继续处理已有订单。
    @JvmStatic fun resumePurchase(callback: PurchaseCallback) {
        val task = WebBridge(3, callback)
        // Unlike startPayment, this starts the thread without checking isAvailable or claiming the
        // payment slot.
        Thread(DeferredAction(task, callback.requestId, 3), "app-payment").start()
    }

    // 去掉末尾的 '/'。The setting kxdn.pay.url points it at another server.
    @JvmStatic fun getBaseUrl(): String = System.getProperty("kxdn.pay.url", "https://pay.vendor.example").trimEnd('/')
    private const val WECHAT_APP_ID = "YOUR_WECHAT_APP_ID"

    // ── 重试策略 ────────────────────────────

    @JvmStatic fun pollStatus(): PurchaseResult {
        var result = PurchaseResult("unconfirmed", null, null, false, 14)
        // At most six queries with five 1.5 second pauses, so about 7.5 seconds of waiting plus
        // request time.
        for (attempt in 0 until 6) {
            result = resolvePurchase("APP", "").resolvePending()
            val reason = result.reason
            // Only unconfirmed, network and nocode are retried; any other reason ends the loop at
            // once and is returned.
            if (reason != "unconfirmed" && reason != "network" && reason != "nocode") break
            // 首次立即查询，之后每次间隔 1.5 秒，最后一次后不再等待。
            if (attempt < 5) Thread.sleep(1500L)
        }
        return result
    }

    /** Posts the payload to the page on the main thread. */
    @JvmStatic fun deliver(event: QueuedEvent) {
        mainHandler.post(ResultPoster(event.payload, 0))
    }
}
