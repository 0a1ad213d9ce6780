// Stand-in for the SMS cloud's mobile API on https://api.sms-gate.app, a server that commands the
// phone: it registers devices, records the message states a device reports and hands out the
// messages queued for that device (by a run) once, oldest first. The device's token is checked.
package stubs

import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class MobileApi : StandIn("api.sms-gate.app", 443) {
  class Device(val id: String, val token: String, val login: String, val password: String) {
    val messages = mutableListOf<JSONObject>()
    val states = mutableListOf<JSONObject>()
  }

  val devices = linkedMapOf<String, Device>()
  val device get() = devices.values.last()

  fun queue(message: JSONObject) = synchronized(this) { device.messages.add(message) }

  override fun handle(request: Request): Pair<Int, Any?> {
    if (request.method == "POST" && request.path == "/mobile/v1/device") {
      val device = Device(UUID.randomUUID().toString(), UUID.randomUUID().toString(), "device-${devices.size + 1}", UUID.randomUUID().toString())
      devices[device.id] = device
      return 201 to JSONObject().put("id", device.id).put("token", device.token).put("login", device.login).put("password", device.password)
    }
    val device = devices.values.firstOrNull { request.header("Authorization") == "Bearer ${it.token}" } ?: return 401 to null
    return when ("${request.method} ${request.path}?${request.query}") {
      "PATCH /mobile/v1/message?null" -> {
        val states = JSONArray(request.body)
        for (i in 0 until states.length()) device.states.add(states.getJSONObject(i))
        204 to null
      }
      "GET /mobile/v1/message?order=fifo" -> 200 to JSONArray(device.messages).also { device.messages.clear() }
      else -> 404 to null
    }
  }
}
