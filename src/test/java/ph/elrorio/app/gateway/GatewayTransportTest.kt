package ph.elrorio.app.gateway

import android.app.Activity
import android.webkit.CookieManager
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import stubs.MobileApi
import stubs.PilotSite

class GatewayTransportTest : GatewayRun() {
  private lateinit var mobile: MobileApi
  private lateinit var site: PilotSite

  /** The gateway enabled outside native mode on SIM 1, the test phone set, the owner signed in to the pilot site. */
  @Before fun pilot() {
    mobile = MobileApi()
    site = PilotSite(mobile)
    ready(native = false)
    CookieManager.getInstance().setCookie(SITE, site.session)
  }

  @After fun closeSites() { site.close(); mobile.close() }

  private fun message(id: String, to: String = phone, validUntil: String = iso(later)) = JSONObject().put("id", id)
    .put("phoneNumbers", JSONArray().put(to)).put("textMessage", JSONObject().put("text", "Text $id")).put("validUntil", validUntil)

  @Test fun pairRegistersConnectsAndKeepsDevice() {
    site.repliesReady = false
    // Until the site confirms the reply connection, pairing fails and no callback is stored in the
    // credentials.
    assertEquals("The server has not confirmed the reply connection.", assertThrows(GatewayError::class.java) { GatewayTransport.pair(settings) }.message)
    assertFalse(settings.credentials()!!.has("callback"))
    site.repliesReady = true
    GatewayTransport.pair(settings)
    // Pairing twice registers no second device.
    GatewayTransport.pair(settings)
    val credentials = settings.credentials()!!
    assertEquals(listOf(credentials.getString("id")), mobile.devices.keys.toList())
    assertEquals(credentials.getString("id"), site.deviceId)
    assertTrue(credentials.getString("callback").startsWith("$SITE/api/gateway/events/"))
    // The callback URL is kept in the credentials but not in the plain registration preference.
    assertFalse(settings.prefs.getString("registration", "")!!.contains("callback"))
    site.deviceId = "another-device"
    // A workspace already bound to another device id refuses pairing.
    assertEquals("This workspace already has another gateway. Use a separate test workspace.", assertThrows(GatewayError::class.java) { GatewayTransport.pair(settings) }.message)
  }

  @Test fun syncReportsStatesSignsEventsAndSendsPulledMessage() {
    GatewayTransport.pair(settings)
    mobile.queue(message("m1"))
    off { GatewayEngine(app).sync() }
    assertEquals(phone, sim.lastSentTextMessageParams.destinationAddress)
    assertEquals("Text m1", sim.lastSentTextMessageParams.text)
    // Firing the sent intent marks m1 Sent, which the next sync reports to the mobile API as one
    // state entry.
    sim.lastSentTextMessageParams.sentIntent.send(app, Activity.RESULT_OK, null)
    idle()
    off { GatewayEngine(app).sync() }
    assertEquals("Sent", mobile.device.states.single().getString("state"))
    // Each sync sends a system:ping to the site, with the sms:sent event between the two.
    assertEquals(listOf("system:ping", "sms:sent", "system:ping"), site.events.map { it.getString("event") })
    assertEquals("m1", site.events[1].getJSONObject("payload").getString("messageId"))
  }

  @Test fun pullSkipsMessagesNotForThisPhoneOrNotDue() {
    GatewayTransport.pair(settings)
    // Each skipped message breaks one rule: another recipient, expired, encrypted, scheduled for
    // later, an id beginning with local-, two recipients, or a state already set.
    val skipped = listOf(message("other", to = "+639998887777"), message("expired", validUntil = iso(System.currentTimeMillis() - 1000)),
      message("secret").put("isEncrypted", true), message("scheduled").put("scheduleAt", iso(later)), message("local-1"),
      message("two").put("phoneNumbers", JSONArray().put(phone).put(phone)), message("sent").put("state", "Sent"))
    (skipped + message("due")).forEach(mobile::queue)
    off { GatewayEngine(app).sync() }
    assertEquals("Text due", sim.lastSentTextMessageParams.text)
    // None is journaled; the id is the assertion message, so a failure names the message.
    skipped.forEach { assertNull(it.getString("id"), off { GatewayDb.get(app).journal().find(it.getString("id")) }) }
  }
}
