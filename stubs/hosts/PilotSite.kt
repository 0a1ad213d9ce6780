// Stand-in for the pilot site on https://pivotdesk.example, a server that commands the phone: the
// owner's workspace (session cookie checked) connects a device registered on the mobile API, with
// its login and password, and enables replies with the device's signing key; its callback URL
// keeps each event whose x-signature is the HMAC-SHA256 of the body and x-timestamp under that key.
package stubs

import java.util.UUID
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import org.json.JSONObject

class PilotSite(private val mobile: MobileApi) : StandIn("pivotdesk.example", 443) {
  /** The device the workspace holds. */
  var deviceId: String? = null
  /** Whether the site confirms the replies it is asked to enable. */
  var repliesReady = true
  private var signingKey = ""
  private val callback = "/api/gateway/events/${UUID.randomUUID()}"
  val events = mutableListOf<JSONObject>()

  override fun handle(request: Request): Pair<Int, Any?> {
    if (request.method == "POST" && request.path == callback) {
      val signature = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(signingKey.toByteArray(), "HmacSHA256")) }
        .doFinal((request.body + request.header("x-timestamp")).toByteArray()).joinToString("") { "%02x".format(it) }
      if (signingKey.isEmpty() || request.header("x-signature") != signature) return 401 to null
      events.add(JSONObject(request.body))
      return 202 to null
    }
    if (request.path != "/api/workspace/gateway") return 404 to null
    if (!request.signedIn()) return 401 to null
    if (request.method == "GET") return 200 to JSONObject().put("deviceId", deviceId ?: JSONObject.NULL)
    val body = JSONObject(request.body)
    return when (body.optString("action")) {
      "connect" -> {
        val device = mobile.devices[body.getString("deviceId")]
        if (device?.login != body.getString("username") || device.password != body.getString("password")) return 403 to null
        deviceId = device.id
        200 to JSONObject().put("deviceId", device.id)
      }
      "enable_replies" -> {
        signingKey = body.getString("signingKey")
        200 to JSONObject().put("replyCallbackUrl", "https://pivotdesk.example$callback").put("repliesReady", repliesReady).put("healthReady", true)
      }
      else -> 400 to null
    }
  }
}
