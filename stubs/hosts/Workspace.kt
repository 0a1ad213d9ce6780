// Stand-in for the workspace web app's server on http://localhost:3000, a server that commands the
// phone. The owner's session is the cookie a run puts in the WebView's cookie store, as signing in
// does. A paired handset's texts, queued by a run, are each handed out once in the answer to its
// next sync, which also brings the handset's events.
package stubs

import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class Workspace(private val business: String = "Rio Bakery") : StandIn("localhost", 3000) {
  class Handset(val id: String, val token: String, val site: String) {
    val jobs = mutableListOf<JSONObject>()
    val events = mutableListOf<JSONObject>()
    var ready = false
  }

  val tenant = UUID.randomUUID().toString()
  /** Paired handsets by connection. */
  val handsets = linkedMapOf<String, Handset>()
  val handset get() = handsets.values.last()

  fun queue(id: String, phone: String, body: String, expires: Long) = synchronized(this) {
    handset.jobs.add(JSONObject().put("id", id).put("phone", phone).put("body", body).put("expires", expires))
  }

  override fun handle(request: Request): Pair<Int, Any?> {
    if (request.method != "POST") return 405 to null
    val body = JSONObject(request.body)
    if (request.path == "/api/workspace/handset") {
      if (!request.signedIn()) return 401 to null
      val connection = UUID.randomUUID().toString()
      handsets[connection] = Handset(body.getString("id"), body.getString("token"), body.getString("site"))
      return 200 to JSONObject().put("paired", true).put("connection", connection).put("tenant", tenant).put("business", business)
    }
    val handset = handsets[request.path.removePrefix("/api/handset/")] ?: return 404 to null
    if (request.header("Authorization") != "Bearer ${handset.token}") return 401 to null
    handset.ready = body.getBoolean("ready")
    body.getJSONArray("events").let { events -> for (i in 0 until events.length()) handset.events.add(events.getJSONObject(i)) }
    val jobs = JSONArray(handset.jobs)
    handset.jobs.clear()
    return 200 to JSONObject().put("jobs", jobs)
  }
}
