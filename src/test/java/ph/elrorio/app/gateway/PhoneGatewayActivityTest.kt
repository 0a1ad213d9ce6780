package ph.elrorio.app.gateway

import android.Manifest
import android.content.pm.PackageManager
import androidx.work.WorkInfo
import androidx.work.WorkManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSubscriptionManager

class PhoneGatewayActivityTest : GatewayRun() {
  /**
   * States of all work enqueued under one unique name.
   */
  private fun works(name: String) = WorkManager.getInstance(app).getWorkInfosForUniqueWork(name).get().map { it.state }

  @Test fun enablePairsWithWorkspaceAndStartsBackgroundSms() {
    val screen = pair()
    // The status text is the assertion message, so a mismatch shows what the screen said.
    assertTrue(screen.status, screen.status.startsWith("Enabled \u00b7 Rio Bakery"))
    val handset = workspace.handset
    val credentials = settings.credentials()!!
    assertEquals(handset.token, credentials.getString("token"))
    assertEquals(workspace.tenant, credentials.getString("tenant"))
    assertEquals(workspace.handsets.keys.single(), credentials.getString("connection"))
    // The handset token sits in the credentials but never in the plain registration preference.
    assertFalse(settings.prefs.getString("registration", "")!!.contains(handset.token))
    assertEquals(listOf(WorkInfo.State.ENQUEUED), works("gateway-periodic"))
    assertEquals(listOf(WorkInfo.State.ENQUEUED), works("gateway-sync"))
    assertEquals(PhoneGatewayService::class.java.name, shadowOf(app).nextStartedService.component?.className)
  }

  @Test fun enableWithoutSmsPermissionPairsNothing() {
    val screen = screen()
    screen.tap()
    val asked = shadowOf(screen).lastRequestedPermission
    // Enable asks for permissions with request code 82; replaying that request as denied must
    // leave the gateway paused.
    assertEquals(82, asked.requestCode)
    screen.onRequestPermissionsResult(82, asked.requestedPermissions, IntArray(asked.requestedPermissions.size) { PackageManager.PERMISSION_DENIED })
    assertTrue(screen.status.endsWith("Allow SMS in Android app permissions to enable this phone."))
    assertTrue(workspace.handsets.isEmpty())
  }

  @Test fun enableWithoutDefaultSimPairsNothing() {
    val screen = screen()
    signInAndAllow()
    // -1 is Android's invalid subscription id, meaning no default SMS SIM.
    ShadowSubscriptionManager.setDefaultSmsSubscriptionId(-1)
    screen.tap()
    assertEquals("Paused\nChoose a default SMS SIM in Android Settings first.", screen.status)
    assertTrue(workspace.handsets.isEmpty())
  }

  @Test fun refusedPairingLeavesGatewayPaused() {
    val screen = screen()
    signInAndAllow("session=stranger")
    screen.tap()
    assertEquals("Paused\nRequest returned HTTP 401. Check the workspace login and access.", screen.status)
    assertFalse(settings.enabled)
  }

  @Test fun pauseStopsServiceAndWorks() {
    val screen = pair()
    // A second tap pauses: the service is stopped and both works are cancelled.
    screen.tap()
    assertEquals("Paused", screen.status)
    assertEquals(PhoneGatewayService::class.java.name, shadowOf(app).nextStoppedService.component?.className)
    assertEquals(listOf(WorkInfo.State.CANCELLED), works("gateway-periodic"))
    assertEquals(listOf(WorkInfo.State.CANCELLED), works("gateway-sync"))
  }
}
