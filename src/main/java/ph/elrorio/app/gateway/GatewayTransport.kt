/*
 * Sends every network call through one HTTP helper and builds the gateway pairing flow and signed
 * event delivery on top of it. pair() runs in a fixed order: check readiness, read the dashboard
 * session cookie from the WebView store, and fetch the workspace's gateway state. It then reuses
 * or registers device credentials, connects the device if needed, and enables replies with a
 * signing key. It saves the checked callback URL last. callback() depends on the "callback" and
 * "signing" fields that only a finished pair() leaves in the record.
 */
package ph.elrorio.app.gateway

import android.webkit.CookieManager
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import javax.net.ssl.HttpsURLConnection
import org.json.JSONArray
import org.json.JSONObject

const val SITE = "https://pivotdesk.example"
const val MOBILE = "https://api.sms-gate.app/mobile/v1"
/**
 * Accepts only the site's event path followed by a 36-character hex-and-dash id, and both pair()
 * and callback() check it.
 */
private val callbackPattern = Regex("""https://pivotdesk\.example/api/gateway/events/[0-9a-fA-F-]{36}""")

object GatewayTransport {
    fun request(url: String, method: String = "GET", body: String? = null, headers: Map<String, String> = emptyMap()): String {
        val connection = URL(url).openConnection() as HttpURLConnection
        // Plain HTTP is only accepted for the local development server.
        require(connection is HttpsURLConnection || connection.url.protocol == "http" &&
            connection.url.host == "localhost" && connection.url.port == 3000)
        try {
            // Redirects are not followed, so a 3xx response lands in the non-2xx error branch.
            connection.instanceFollowRedirects = false
            connection.connectTimeout = 8000
            connection.readTimeout = 10000
            connection.requestMethod = method
            connection.setRequestProperty("Accept", "application/json")
            // Caller headers are applied after Accept and can replace it, while Content-Type is
            // set afterwards for any request with a body.
            for ((key, value) in headers) connection.setRequestProperty(key, value)
            if (body != null) {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                connection.outputStream.use { it.write(body.toByteArray()) }
            }
            val code = connection.responseCode
            // For example, 401 becomes "Request returned HTTP 401. Check the workspace login and
            // access." and 500 becomes "Request returned HTTP 500."
            if (code !in 200..299) throw GatewayError("Request returned HTTP $code${if (code == 401 || code == 403) ". Check the workspace login and access." else "."}")
            return connection.inputStream.bufferedReader().use { it.readText() }
        } finally { connection.disconnect() }
    }

    fun pair(settings: GatewaySettings) {
        if (!settings.ready()) throw GatewayError("Enable the gateway and select your SMS SIM first.")
        val cookie = CookieManager.getInstance().getCookie("$SITE/api/workspace/gateway").orEmpty()
        // An empty cookie means nobody has signed in to the dashboard in the WebView, so no
        // workspace call is tried.
        if (cookie.isEmpty()) throw GatewayError("Open the dashboard and sign in as the test workspace owner first.")
        val origin = mapOf("Cookie" to cookie, "Origin" to SITE)
        val workspace = JSONObject(request("$SITE/api/workspace/gateway", headers = origin))
        val local = settings.credentials()
        val remote = workspace.optString("deviceId")
        // optString gives "" for a missing key and "null" for a JSON null, so both count as no
        // remote device, and any other id that differs from the local one is refused.
        if (remote.isNotBlank() && remote != "null" && remote != local?.optString("id"))
            throw GatewayError("This workspace already has another gateway. Use a separate test workspace.")
        // The device is registered only when no local record exists, and the result must have
        // non-blank id, token, login and password. It is saved right away with a signing key made
        // of two random UUIDs, so a later failure reuses the same registration on retry.
        val credentials = local ?: JSONObject().put("name", "Pivotdesk Pilot").put("simCards", JSONArray()).let {
            val registered = JSONObject(request("$MOBILE/device", "POST", it.toString()))
            if (listOf("id", "token", "login", "password").any { k -> registered.isNull(k) || registered.getString(k).isBlank() })
                throw GatewayError("Device registration was incomplete.")
            registered.put("signing", UUID.randomUUID().toString() + UUID.randomUUID().toString())
            settings.saveCredentials(registered)
            registered
        }
        // Connects only when the workspace does not already list this device, and a record that
        // already has a callback cannot be attached to another workspace.
        if (remote != credentials.getString("id")) {
            if (credentials.has("callback")) throw GatewayError("This pilot device already belongs to a workspace.")
            request("$SITE/api/workspace/gateway", "POST", JSONObject()
                .put("action", "connect").put("deviceId", credentials.getString("id"))
                .put("username", credentials.getString("login")).put("password", credentials.getString("password")).toString(), origin)
        }
        // Replies are enabled again on every pairing, and the server must return a matching
        // callback URL and set both ready flags to true.
        val enabled = JSONObject(request("$SITE/api/workspace/gateway", "POST",
            JSONObject().put("action", "enable_replies").put("signingKey", credentials.getString("signing")).toString(), origin))
        val callback = enabled.getString("replyCallbackUrl")
        if (!callbackPattern.matches(callback) || !enabled.optBoolean("repliesReady") || !enabled.optBoolean("healthReady"))
            throw GatewayError("The server has not confirmed the reply connection.")
        if (credentials.has("callback") && callback != credentials.getString("callback"))
            throw GatewayError("The workspace connection changed. Pair a fresh pilot device.")
        // Runs only after every check has passed, so a stored callback always matches the pattern
        // and cannot change later.
        credentials.put("callback", callback)
        settings.saveCredentials(credentials)
    }

    // Posts the event to the paired callback, signed with HMAC-SHA256 over body and timestamp.
    fun callback(record: JSONObject, event: JSONObject) {
        val callback = record.getString("callback")
        require(callbackPattern.matches(callback))
        val payload = event.toString()
        // Unix time in seconds, sent as text in the x-timestamp header.
        val timestamp = (System.currentTimeMillis() / 1000).toString()
        // The HMAC key is the UTF-8 bytes of the signing string, and the message is the payload
        // followed by the timestamp, hex-encoded into 64 lowercase characters, for example byte
        // 0x0a becomes "0a".
        val signature = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(record.getString("signing").toByteArray(), "HmacSHA256")) }
            .doFinal((payload + timestamp).toByteArray()).joinToString("") { "%02x".format(it) }
        request(callback, "POST", payload, mapOf("x-timestamp" to timestamp, "x-signature" to signature))
    }
}
