package ph.elrorio.app.gateway

import android.app.Application
import android.Manifest
import android.os.Looper
import android.telephony.SmsManager
import android.view.ViewGroup
import android.webkit.CookieManager
import android.widget.TextView
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import java.util.concurrent.Callable
import java.util.concurrent.ExecutionException
import org.junit.After
import org.junit.Assert.fail
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSubscriptionManager
import stubs.StandIn
import stubs.Workspace

/** Each test starts with the host side of a run, the test WorkManager, an empty journal and the workspace stand-in. */
@RunWith(RobolectricTestRunner::class)
abstract class GatewayRun {
  val app: Application = RuntimeEnvironment.getApplication()
  lateinit var workspace: Workspace
  val settings by lazy { GatewaySettings(app) }
  val phone = "+639123456789"
  val later get() = System.currentTimeMillis() + 60_000
  /** What SmsManager sent on SIM 1. */
  val sim get() = shadowOf(SmsManager.getSmsManagerForSubscriptionId(1))

  @Before fun host() {
    StandIn.prepareHost()
    WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
    off { GatewayDb.get(app).clearAllTables() }
    workspace = Workspace()
  }

  @After fun stop() = workspace.close()

  /** Runs where the app runs its journal work, off the main thread. */
  fun <T> off(block: () -> T): T = try { deviceTasks.submit(Callable(block)).get() } catch (e: ExecutionException) { throw e.cause!! }

  /** The gateway screen as a user opens it from the workspace. */
  fun screen(): PhoneGatewayActivity = Robolectric.buildActivity(PhoneGatewayActivity::class.java).setup().get()

  /** Signs the owner in to the workspace in the WebView, allows SMS and chooses SIM 1 as the default. */
  fun signInAndAllow(cookie: String = workspace.session) {
    CookieManager.getInstance().setCookie("http://localhost:3000", cookie)
    shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS, Manifest.permission.RECEIVE_SMS, Manifest.permission.POST_NOTIFICATIONS)
    ShadowSubscriptionManager.setDefaultSmsSubscriptionId(1)
  }

  /** The gateway enabled on SIM 1 with the test phone set, in native mode or not, without pairing. */
  fun ready(native: Boolean) {
    signInAndAllow()
    check(settings.prefs.edit().putBoolean("enabled", true).putBoolean("builtIn", native).putInt("sim", 1).putString("phone", phone).commit())
  }

  /** Pairs the phone with the workspace stand-in through the screen's Enable. */
  fun pair(): PhoneGatewayActivity = screen().also { signInAndAllow(); it.tap() }

  /** Runs what is posted to the main thread. */
  fun idle() = shadowOf(Looper.getMainLooper()).idle()

  /** Lets the main thread run until the condition holds. */
  fun until(condition: () -> Boolean) {
    repeat(500) { idle(); if (condition()) return; Thread.sleep(10) }
    fail("Timed out.")
  }

  private val PhoneGatewayActivity.box get() = (findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup).getChildAt(0) as ViewGroup
  /** Title, text, status lines, toggle and back, as the screen shows them. */
  val PhoneGatewayActivity.texts get() = (0 until box.childCount).map { (box.getChildAt(it) as TextView).text.toString() }
  val PhoneGatewayActivity.status get() = texts[2]

  /** Taps Enable or Pause and waits until the screen takes taps again. */
  fun PhoneGatewayActivity.tap() { box.getChildAt(3).performClick(); until { box.getChildAt(3).isEnabled } }
}
