package ph.elrorio.app.gateway

import android.app.Activity
import android.app.PendingIntent
import android.content.Intent
import android.os.Looper
import android.provider.Telephony
import android.telephony.SmsManager
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import java.time.Duration
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class GatewayEngineTest : GatewayRun() {
  /**
   * The exact error dispatch raises for a number that has opted out.
   */
  private val blocked = "Sending blocked. Check the test number, SIM, permissions, STOP status and expiry."
  private val journal by lazy { GatewayDb.get(app).journal() }
  private val engine by lazy { GatewayEngine(app) }
  /**
   * Null means no attempt was ever reserved for that job id.
   */
  private fun state(id: String) = off { journal.find(id)?.state }
  /**
   * One sync through GatewaySyncWorker.runSync off the main thread, without scheduling any work.
   */
  private fun sync() = off { GatewaySyncWorker.runSync(app, 0) }
  /**
   * Two hex digits per byte: "0AFF" gives 10 and -1, since 255 wraps to -1 as a signed Byte.
   */
  private fun hex(text: String) = text.chunked(2).map { it.toInt(16).toByte() }.toByteArray()

  /** Android's broadcast of a sent report or, with a status report PDU (completed), a delivery report. */
  private fun report(intent: PendingIntent, code: Int = Activity.RESULT_OK, delivered: Boolean = false) {
    // Sending the PendingIntent with a result code stands in for the radio's answer; only a
    // delivery report carries extras, a fixed status report PDU in 3GPP format.
    intent.send(app, code, if (delivered) Intent().putExtra("pdu", hex("0006010C91361932547698622011210000006220112100000000")).putExtra("format", "3gpp") else null)
    // idle runs the receiver on the main thread; the empty off block then passes through the
    // background executor before the test reads the journal.
    idle()
    off { }
  }

  /** Android's SMS_RECEIVED broadcast of an SMS-DELIVER in UCS-2, by default from +639123456789 on SIM 1. */
  private fun reply(body: String, from: String = "0C91361932547698", subscription: Int = 1) {
    // UCS-2 is written as UTF-16BE, two bytes per character, so "STOP" gives 8 bytes and the
    // length byte holds 8.
    val text = body.toByteArray(Charsets.UTF_16BE)
    // A fixed header, the sender field, a fixed tail, then the length byte and the text.
    val pdu = hex("0004${from}000862201121000000") + byteArrayOf(text.size.toByte()) + text
    // The subscription index tells which SIM the SMS arrived on; 2 marks a reply on a second SIM.
    app.sendBroadcast(Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION).putExtra("pdus", arrayOf<Any>(pdu)).putExtra("format", "3gpp")
      .putExtra("android.telephony.extra.SUBSCRIPTION_INDEX", subscription))
    idle()
    off { }
  }

  /**
   * Starting the service runs a sync; lastSync turning non-zero shows it has finished.
   */
  @Test fun serviceAndWorkerSendQueuedTextsOnce() {
    pair()
    workspace.queue("j1", phone, "Your order is ready.", later)
    // 200 characters, more than one SMS's 160, so the body goes as a two-part multipart message.
    workspace.queue("j2", phone, "Long ".repeat(40), later)
    val service = Robolectric.buildService(PhoneGatewayService::class.java).create().startCommand(0, 1)
    until { settings.prefs.getLong("lastSync", 0) > 0 }
    service.destroy()
    assertEquals(phone, sim.lastSentTextMessageParams.destinationAddress)
    assertEquals("Your order is ready.", sim.lastSentTextMessageParams.text)
    assertEquals(2, sim.lastSentMultipartTextMessageParams.parts.size)
    // With no reports yet, both attempts stay Reserved after sending.
    assertEquals(listOf("Reserved", "Reserved"), listOf("j1", "j2").map(::state))

    sim.clearLastSentTextMessageParams()
    // The same job id queued again must not reach the SIM a second time.
    workspace.queue("j1", phone, "Your order is ready.", later)
    val work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("gateway-sync").get().single()
    // Meeting the constraints runs the unique gateway-sync work at once, through the
    // SynchronousExecutor set up in GatewayRun.
    off { WorkManagerTestInitHelper.getTestDriver(app)!!.setAllConstraintsMet(work.id) }
    // The repeat job is taken from the workspace but, its id already journaled, is never sent.
    assertTrue(workspace.handset.jobs.isEmpty())
    assertNull(sim.lastSentTextMessageParams)
  }

  @Test fun expiredJobIsSkippedAndErrorsReachTheScreen() {
    val screen = pair()
    // A valid-until one millisecond in the past makes the job expired, so no attempt is reserved
    // for it.
    workspace.queue("old", phone, "Too late.", System.currentTimeMillis() - 1)
    workspace.queue("j1", phone, "Your order is ready.", later)
    sync()
    assertNull(state("old"))
    assertEquals("Reserved", state("j1"))
    assertTrue(settings.prefs.getLong("lastSync", 0) > 0)
    workspace.handsets.clear()
    sync()
    // Advancing the main looper two seconds lets delayed posts run, so the error reaches the
    // status line.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
    assertTrue(screen.status.endsWith("Request returned HTTP 404."))
  }

  @Test fun reportsMoveMessageToDeliveredAndReachWorkspace() {
    val screen = pair()
    workspace.queue("j1", phone, "Long ".repeat(40), later)
    sync()
    val sms = sim.lastSentMultipartTextMessageParams
    // Both parts reporting sent move the attempt from Reserved to Sent.
    sms.sentIntents.forEach { report(it) }
    assertEquals("Sent", state("j1"))
    sms.deliveryIntents.forEach { report(it, delivered = true) }
    // A late failure report for part 1 after every part was delivered must not undo the final
    // Delivered state.
    report(sms.sentIntents[1], SmsManager.RESULT_ERROR_GENERIC_FAILURE)
    assertEquals("Delivered", state("j1"))
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
    until { screen.status.contains("Last SMS: Delivered") }
    sync()
    // One sms:sent for the whole message, not one per part; sorting makes the check ignore the
    // order of arrival.
    assertEquals(listOf("sms:delivered", "sms:sent"), workspace.handset.events.map { it.getString("event") }.sorted())
  }

  @Test fun repliesFromTextedNumbersFlagStopAndReachWorkspace() {
    pair()
    workspace.queue("j1", phone, "Your order is ready.", later)
    sync()
    // STOP from the texted number sets the flag stored under stop: plus the number.
    reply("STOP")
    assertTrue(settings.prefs.getBoolean("stop:$phone", false))
    workspace.queue("j2", phone, "One more.", later)
    workspace.queue("j3", "+639170000000", "Hello.", later)
    sync()
    // The opted-out number gets no attempt, while another number still sends.
    assertNull(state("j2"))
    assertEquals("Reserved", state("j3"))
    reply("START")
    reply("Thanks!")
    // A reply on SIM 2 and one from a number never texted are dropped, so only three replies reach
    // the workspace.
    reply("From SIM 2", subscription = 2)
    reply("From a stranger", from = "0C91361932547608")
    // START from the same number clears the flag again.
    assertFalse(settings.prefs.getBoolean("stop:$phone", false))
    sync()
    val received = workspace.handset.events.filter { it.getString("event") == "sms:received" }
    assertEquals(listOf("START", "STOP", "Thanks!"), received.map { it.getJSONObject("payload").getString("message") }.sorted())
  }

  @Test fun localTestTextsConfiguredPhoneOncePerMinute() {
    // Sets the gateway up without pairing, so localTest needs no workspace.
    ready(native = false)
    off { engine.localTest() }
    assertEquals(phone, sim.lastSentTextMessageParams.destinationAddress)
    assertEquals(TEST_TEXT, sim.lastSentTextMessageParams.text)
    // Local tests are journaled under ids that begin with local-.
    assertTrue(off { journal.latest()!!.id.startsWith("local-") })
    // A second test right after the first is refused.
    assertEquals("Wait one minute before starting another test.", assertThrows(GatewayError::class.java) { off { engine.localTest() } }.message)
  }

  @Test fun dispatchTakesOneToTenSegments() {
    ready(native = true)
    // 1530 characters is the largest accepted body: ten segments of 153 characters.
    off { engine.dispatch("ten", phone, "x".repeat(1530), true, later) }
    assertEquals(10, sim.lastSentMultipartTextMessageParams.parts.size)
    // A blank body and 1531 characters are both rejected before anything is journaled.
    for (body in listOf(" ", "x".repeat(1531))) {
      assertEquals("Unsupported message length.", assertThrows(GatewayError::class.java) { off { engine.dispatch("long", phone, body, true, later) } }.message)
    }
    assertNull(state("long"))
  }

  @Test fun resultIgnoresStrayReportsAndKeepsFinalStates() {
    ready(native = true)
    off { engine.dispatch("m", phone, "Long ".repeat(40), true, later) }
    // An unknown id, a part index past the message's two parts and an unknown kind such as read
    // all leave no part rows.
    off { engine.result("unknown", 0, "sent", true); engine.result("m", 2, "sent", true); engine.result("m", 0, "read", true) }
    assertTrue(off { journal.parts("m") }.isEmpty())
    // One part sent is not enough to leave Reserved.
    off { engine.result("m", 0, "sent", true) }
    assertEquals("Reserved", state("m"))
    // A failed sent report for part 1 makes the message Failed, and the delivery reports after it
    // keep it Failed.
    off { engine.result("m", 1, "sent", false); engine.result("m", 0, "delivered", true); engine.result("m", 1, "delivered", true) }
    assertEquals("Failed", state("m"))
    // Only the failure is queued as an event; the part 0 sent report queued none.
    assertEquals(listOf("sms:failed"), off { journal.pending() }.map { JSONObject(it.payload).getString("event") })
  }

  @Test fun stopKeywordsBlockTheCanonicalNumber() {
    ready(native = true)
    off { engine.dispatch("j1", phone, "Hello.", true, later) }
    for (word in listOf(" stop ", "Unsubscribe", "CANCEL")) {
      // Opt-out words match regardless of case and surrounding spaces, and the number is
      // canonicalized, so 0912 345 6789 blocks 09123456789 too.
      off { engine.incoming("0912 345 6789", word, 1, 1L) }
      assertEquals(blocked, assertThrows(GatewayError::class.java) { off { engine.dispatch("j2", "09123456789", "Hello.", true, later) } }.message)
      // START in canonical form lifts the block each round, so every word is tested from a clean
      // state.
      off { engine.incoming(phone, "start", 1, 2L) }
      assertFalse(settings.prefs.getBoolean("stop:$phone", false))
    }
  }
}
