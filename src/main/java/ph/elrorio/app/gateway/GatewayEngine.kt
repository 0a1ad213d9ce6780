/*
 * Sends SMS through Android's SmsManager, records each attempt and its per-part sent and delivery
 * reports in a journal, and handles inbound replies, including STOP and START opt-outs. dispatch
 * and incoming both hold gatewayLock, so a send and a reply are never handled at the same time,
 * while result runs inside a database transaction. Status changes for remote messages and accepted
 * replies become queued events through enqueue, and sync later uploads those events and deletes
 * them. sync works in one of two modes, chosen by settings.native: a single batched
 * NativeConnection call, or per-event PATCH and callback requests followed by pulling jobs in FIFO
 * order.
 */
package ph.elrorio.app.gateway

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.telephony.SmsManager
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

const val TEST_TEXT = "ElroRio gateway test. Please reply STOP to block further test messages."
val deviceTasks: ExecutorService = Executors.newSingleThreadExecutor()
/**
 * Shared monitor for dispatch and incoming, serialising sends with opt-out updates.
 */
val gatewayLock = Any()

/**
 * Formats epoch milliseconds as UTC ISO-8601 with milliseconds, e.g. 0 gives
 * 1970-01-01T00:00:00.000Z; each call builds its own formatter, so no SimpleDateFormat instance is
 * shared between threads.
 */
fun iso(t: Long = System.currentTimeMillis()): String {
  val format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
  format.timeZone = TimeZone.getTimeZone("UTC")
  return format.format(Date(t))
}

class GatewayEngine(private val ctx: Context) {
  private val settings = GatewaySettings(ctx)
  private val db = GatewayDb.get(ctx)
  private val journal = db.journal()

  /**
   * The data URI kind/id/part, e.g. sent/abc/2, makes every report intent distinct, so multiple
   * parts and both report kinds never collapse into one PendingIntent even though the request code
   * is always 0.
   */
  private fun pending(id: String, part: Int, kind: String): PendingIntent {
    val i = Intent(ctx, SmsResultReceiver::class.java)
    i.data = Uri.Builder().scheme("elrorio-pilot").authority(kind).appendPath(id).appendPath(part.toString()).build()
    // Delivery reports use FLAG_MUTABLE on API 31+, sent reports FLAG_IMMUTABLE; both add FLAG_UPDATE_CURRENT.
    val flags = if (kind == "delivered") (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0) else PendingIntent.FLAG_IMMUTABLE
    return PendingIntent.getBroadcast(ctx, 0, i, flags or PendingIntent.FLAG_UPDATE_CURRENT)
  }
  /**
   * Idempotent per id: a known id returns silently, so a job repeated by the server is not sent
   * twice.
   */
  fun dispatch(id: String, to: String, body: String, remote: Boolean, expires: Long) = synchronized(gatewayLock) {
    if (journal.find(id) != null) return@synchronized
    // The opt-out key and the readiness check use the canonical recipient only for native remote
    // jobs; every other send is checked against the configured test number.
    val n = if (settings.native && remote) canonicalNumber(to).orEmpty() else settings.phone
    if (!canDispatch(settings.ready(), settings.prefs.getBoolean("stop:$n", false), n, to, expires, System.currentTimeMillis())) {
      throw GatewayError("Sending blocked. Check the test number, SIM, permissions, STOP status and expiry.")
    }
    val manager = SmsManager.getSmsManagerForSubscriptionId(settings.sim)
    val segments = manager.divideMessage(body)
    // Rejects blank text and anything that splits into more than 10 segments before any record
    // exists.
    if (body.isBlank() || segments.isEmpty() || segments.size > 10) throw GatewayError("Unsupported message length.")
    val record = GatewayDb.Attempt()
    record.id = id; record.phone = to; record.remote = remote; record.created = System.currentTimeMillis(); record.parts = segments.size
    // A reservation result of -1 ends the call without sending.
    if (journal.reserve(record) == -1L) return@synchronized
    val sent = segments.indices.map { pending(id, it, "sent") }
    val delivered = segments.indices.map { pending(id, it, "delivered") }
    try {
      if (segments.size == 1) manager.sendTextMessage(to, null, segments[0], sent[0], delivered[0])
      else manager.sendMultipartTextMessage(to, null, segments, ArrayList(sent), ArrayList(delivered))
    } catch (_: Exception) {
      journal.update(id, "Unconfirmed")
      throw GatewayError("Android did not confirm handoff. Check the phone before sending another message.")
    }
  }
  /**
   * Allows one local test per minute, measured from the newest journal entry when that entry is
   * local; the message expires 60 s after it is created.
   */
  fun localTest() {
    val last = journal.latest()
    if (last != null && !last.remote && System.currentTimeMillis() - last.created < 60_000L) throw GatewayError("Wait one minute before starting another test.")
    dispatch("local-${UUID.randomUUID()}", settings.phone, TEST_TEXT, false, System.currentTimeMillis() + 60_000L)
  }
  /**
   * Handles one sent or delivered report for a single part and recomputes the message state from
   * all of its stored parts.
   */
  fun result(id: String, index: Int, kind: String, ok: Boolean) = db.runInTransaction {
    val attempt = journal.find(id) ?: return@runInTransaction
    // Ignores reports for unknown ids, for part indexes outside 0 until parts, and for other
    // kinds.
    if (index < 0 || index >= attempt.parts || kind !in setOf("sent", "delivered")) return@runInTransaction
    val part = journal.part(id, index) ?: GatewayDb.Part().also { it.message = id; it.part = index }
    if (kind == "sent" && !ok) part.failed = true
    if (kind == "sent" && ok) part.sent = true
    // A delivery also counts as sent; a failed delivery report changes no flag.
    if (kind == "delivered" && ok) { part.sent = true; part.delivered = true }
    journal.savePart(part)
    val parts = journal.parts(id)
    // Any failed part fails the message; otherwise it needs every part reported before it changes state.
    val state = when {
      parts.any { it.failed } -> "Failed"
      (parts.size == attempt.parts && parts.all { it.delivered }) -> "Delivered"
      (parts.size == attempt.parts && parts.all { it.sent }) -> "Sent"
      else -> return@runInTransaction
    }
    // Final states are never overwritten.
    if (attempt.state != state && attempt.state != "Delivered" && attempt.state != "Failed") {
      journal.update(id, state)
      // Queues e.g. sms:delivered with a deliveredAt timestamp; the state is stored alongside so
      // sync can PATCH it.
      if (attempt.remote) enqueue("sms:${state.lowercase(Locale.US)}", JSONObject().put("messageId", id).put("recipient", attempt.phone).put("${state.lowercase(Locale.US)}At", iso()).put("partsCount", attempt.parts), state)
    }
  }
  /**
   * Records a reply only if the sender normalises and the SIM matches; in native mode the sender
   * must already have been messaged, otherwise the sender must be the test number.
   */
  fun incoming(sender: String, body: String, sim: Int, at: Long) = synchronized(gatewayLock) {
    val normalized = canonicalNumber(sender) ?: return@synchronized
    if (sim < 0 || sim != settings.sim || body.isBlank()) return@synchronized
    if (settings.native) { if (!journal.contacted(normalized)) return@synchronized } else if (normalized != settings.phone) return@synchronized
    val action = body.trim().uppercase(Locale.US)
    // When native mode is disabled, only opt-out and START keywords are still recorded.
    if (settings.native && !settings.enabled && action !in setOf("STOP", "UNSUBSCRIBE", "CANCEL", "START")) return@synchronized
    val e = settings.prefs.edit()
    if (action in setOf("STOP", "UNSUBSCRIBE", "CANCEL")) e.putBoolean("stop:$normalized", true)
    if (action == "START") e.putBoolean("stop:$normalized", false)
    e.putString("lastReply", if (action in setOf("STOP", "START", "CANCEL", "UNSUBSCRIBE")) action else "Reply received")
    e.putLong("replyAt", at)
    // commit writes synchronously; if it fails, check throws before anything is queued.
    check(e.commit())
    // Outside native mode, replies are forwarded only when enabled and callback credentials exist.
    if (!settings.native && (!settings.enabled || settings.credentials()?.has("callback") != true)) return@synchronized
    // Stable id so the same incoming message is not queued twice.
    val id = UUID.nameUUIDFromBytes("$normalized|$at|$body".toByteArray()).toString()
    // Passing an empty state stops sync from sending a PATCH for replies.
    enqueue("sms:received", JSONObject().put("messageId", id).put("sender", normalized).put("message", body.take(6000)).put("receivedAt", iso(at)), "", id)
  }
  /**
   * Wraps a payload as {id, event, payload, state}; the id doubles as the journal key.
   */
  private fun enqueue(kind: String, payload: JSONObject, state: String, key: String = UUID.randomUUID().toString()) {
    val event = GatewayDb.Event()
    event.id = key; event.created = System.currentTimeMillis(); event.payload = JSONObject().put("id", key).put("event", kind).put("payload", payload).put("state", state).toString()
    journal.enqueue(event)
  }
  fun sync() {
    if (!settings.enabled) return
    val creds = settings.credentials() ?: return
    if (settings.native) {
      val queued = journal.pending()
      val response = NativeConnection.sync(settings, creds, queued.map { JSONObject(it.payload) })
      // Queued events are removed only after the batch call returns; if it throws, they stay
      // queued.
      queued.forEach { journal.remove(it.id) }
      val jobs = response.getJSONArray("jobs")
      // A job that dispatch refuses (expired, opted out, too long) or cannot hand off is skipped, so
      // the jobs after it are still sent.
      for (i in 0 until jobs.length()) jobs.getJSONObject(i).run {
        try { dispatch(getString("id"), getString("phone"), getString("body"), true, getLong("expires")) } catch (_: GatewayError) { }
      }
      settings.prefs.edit().putLong("lastSync", System.currentTimeMillis()).apply()
      return
    }
    if (!creds.has("callback")) return
    val headers = mapOf("Authorization" to "Bearer ${creds.getString("token")}")
    for (event in journal.pending()) {
      val envelope = JSONObject(event.payload)
      // state is removed from the envelope, so the callback body does not carry it.
      val state = envelope.remove("state") as String
      val payload = envelope.getJSONObject("payload")
      if (state.isNotEmpty()) {
        val recipient = JSONObject().put("phoneNumber", payload.getString("recipient")).put("state", state)
        val recipientState = JSONObject().put("id", payload.getString("messageId")).put("state", state).put("recipients", JSONArray().put(recipient)).put("states", JSONObject().put(state, payload.getString("${state.lowercase(Locale.US)}At")))
        GatewayTransport.request("$MOBILE/message", "PATCH", JSONArray().put(recipientState).toString(), headers)
      }
      GatewayTransport.callback(creds, envelope.put("deviceId", creds.getString("id")))
      // An event is deleted only after its PATCH and callback both succeed; if either throws, sync
      // stops and that event is tried again on the next run.
      journal.remove(event.id)
    }
    GatewayTransport.callback(creds, JSONObject().put("id", UUID.randomUUID().toString()).put("deviceId", creds.getString("id")).put("event", "system:ping").put("payload", JSONObject().put("health", JSONObject().put("status", if (settings.ready()) "pass" else "warn"))))
    // The health ping is still sent when jobs cannot be pulled.
    if (!settings.ready() || settings.stopped) return
    val jobs = JSONArray(GatewayTransport.request("$MOBILE/message?order=fifo", headers = headers))
    for (i in 0 until jobs.length()) {
        val job = jobs.getJSONObject(i)
        val id = job.optString("id")
        val numbers = job.optJSONArray("phoneNumbers") ?: continue
        // Only plain single-recipient jobs qualify; ids starting with local- are skipped to keep
        // clear of the ids used by localTest.
        if (id.isBlank() || id.length > 200 || id.startsWith("local-") || numbers.length() != 1 || job.optBoolean("isEncrypted")) continue
        val recipient = numbers.optString(0).let(::canonicalNumber) ?: continue
        val validUntil = job.optString("validUntil").let(::timestamp) ?: continue
        val text = job.optJSONObject("textMessage")?.optString("text") ?: continue
        // A missing state defaults to Pending; the remote mode sends only to the configured test
        // number.
        if (recipient != settings.phone || validUntil <= System.currentTimeMillis() || job.optString("state", "Pending") !in listOf("Pending", "null")) continue
        // A scheduleAt value that cannot be parsed counts as never due.
        if (!job.isNull("scheduleAt") && (timestamp(job.optString("scheduleAt")) ?: Long.MAX_VALUE) > System.currentTimeMillis()) continue
        // Unlike the native path, a GatewayError here escapes sync, so later jobs wait and
        // lastSync stays unchanged.
        dispatch(id, recipient, text, true, validUntil)
    }
    settings.prefs.edit().putLong("lastSync", System.currentTimeMillis()).apply()
  }
}
