/*
 * Pairs this phone with the app's configured server and then exchanges sync data with it. pair
 * takes the owner's web cookie for that origin. On first use it creates and saves a handset id and
 * a random bearer token, posts them, and then stores the returned connection and tenant in the
 * same record. sync later posts readiness and events to that connection's endpoint and signs in
 * only with the stored token. Both refuse a record whose saved site differs from the current
 * origin.
 */
package ph.elrorio.app.gateway

import android.content.Context
import android.webkit.CookieManager
import com.getcapacitor.CapConfig
import org.json.JSONArray
import org.json.JSONObject
import java.net.URI
import java.security.SecureRandom
import java.util.UUID

internal object NativeConnection {
  // Only the known workspace hosts may receive the owner's cookie and the handset token.
  fun origin(ctx: Context): String {
    val u = URI(CapConfig.loadDefault(ctx).serverUrl)
    val value = "${u.scheme}://${u.rawAuthority}"
    require(value == "https://workspace.example" || value == "http://localhost:3000")
    return value
  }

  fun pair(settings: GatewaySettings): String {
    val base = origin(settings.context)
    val url = base + "/api/workspace/handset"
    val cookie = CookieManager.getInstance().getCookie(url) ?: throw GatewayError("Sign in to your owner workspace first.")
    // An existing record is reused, so re-pairing sends the same id and token. A new record is
    // saved before the request, so a failed request does not create a second token.
    val record = settings.credentials() ?: JSONObject().apply {
      put("id", UUID.randomUUID().toString())
      // 32 random bytes as a lowercase hex bearer token
      val token = ByteArray(32).also(SecureRandom()::nextBytes).joinToString("") { String.format("%02x", it) }
      put("token", token)
      put("site", base)
      settings.saveCredentials(this)
    }
    if (record.optString("site") != base) throw GatewayError("This phone belongs to another installation.")
    val response = JSONObject(GatewayTransport.request(url, "POST", record.toString(), mapOf("Cookie" to cookie, "Origin" to base)))
    // check throws IllegalStateException, not GatewayError, so callers that show only GatewayError
    // messages fall back to their generic text.
    check(response.getBoolean("paired"))
    record.put("connection", response.getString("connection")).put("tenant", response.getString("tenant"))
    settings.saveCredentials(record)
    return response.getString("business")
  }

  fun sync(settings: GatewaySettings, record: JSONObject, events: List<JSONObject>): JSONObject {
    val base = origin(settings.context)
    if (record.optString("site") != base) throw GatewayError("The paired workspace address changed.")
    val body = JSONObject()
      .put("ready", settings.ready())
      .put("events", JSONArray(events))
    // UUID.fromString throws on a malformed stored connection, so only a UUID-shaped value reaches
    // the URL path.
    val url = base + "/api/handset/${UUID.fromString(record.getString("connection"))}"
    return JSONObject(GatewayTransport.request(url, "POST", body.toString(), mapOf("Authorization" to "Bearer ${record.getString("token")}")))
  }
}
