/*
 * Shows gateway status and lets the owner enable or pause it. Enabling asks for missing
 * permissions and requires a default SIM. It then pairs on the deviceTasks executor, commits the
 * pairing prefs, schedules the worker and starts the service. Pausing clears the enabled flag,
 * stops the service and cancels both unique work names. While the screen is resumed, tick reads
 * the newest journal state every 2 seconds and rebuilds the status text from prefs.
 */
package ph.elrorio.app.gateway

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.work.WorkManager
import java.text.DateFormat
import java.util.Date

class PhoneGatewayActivity : Activity() {
  private val settings by lazy { GatewaySettings(this) }
  private val handler = Handler(Looper.getMainLooper())
  private lateinit var status: TextView
  private lateinit var toggle: Button
  /**
   * Set only on the UI thread. It blocks a second pairing while one is running and disables the
   * button.
   */
  private var busy = false
  /**
   * The last user-facing problem. Enabling or pausing clears it.
   */
  private var issue = ""
  private var lastMessage = ""
  private val tick = object : Runnable {
    // The runnable reposts itself. onPause removes it, so polling runs only while the activity is
    // resumed.
    override fun run() { refreshLatest(); render(); handler.postDelayed(this, 2_000) }
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    val pad = (24 * resources.displayMetrics.density).toInt()
    val box = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(pad, pad, pad, pad) }
    setContentView(ScrollView(this).apply { fitsSystemWindows = true; addView(box) })
    box.addView(TextView(this).apply { text = "Business SMS gateway"; textSize = 25f })
    box.addView(TextView(this).apply { text = "Use this phone\u2019s SIM for approved workspace texts. Counterly keeps checking in the background and receives replies from contacts this phone has texted. Carrier rates apply."; textSize = 16f; setPadding(0, pad, 0, pad) })
    status = TextView(this).apply { textSize = 16f }.also(box::addView)
    toggle = Button(this).apply {
      isAllCaps = false
      setOnClickListener { if (settings.enabled) pauseGateway() else enable() }
    }.also(box::addView)
    box.addView(Button(this).apply { text = "Back to workspace"; isAllCaps = false; setOnClickListener { finish() } })
    render()
  }

  private fun refreshLatest() {
    deviceTasks.execute {
      // Runs off the UI thread. "Reserved" and "Unconfirmed" are shown as waiting text, and an
      // empty journal gives "".
      val current = GatewayDb.get(applicationContext).journal().latest()?.state?.let { if (it == "Reserved" || it == "Unconfirmed") "Awaiting Android status" else it } ?: ""
      // The task can finish after the activity is destroyed, so rendering is skipped then.
      runOnUiThread { lastMessage = current; if (!isDestroyed) render() }
    }
  }

  override fun onResume() {
    super.onResume(); handler.post(tick)
  }

  override fun onPause() {
    handler.removeCallbacks(tick); super.onPause()
  }

  private fun render() {
    val p = settings.prefs
    val synced = p.getLong("lastSync", 0)
    val error = p.getString("syncError", null)
    val health = mutableListOf(if (settings.enabled) "Enabled \u00b7 ${p.getString("business", "")}" else "Paused")
    if (settings.enabled && !settings.ready()) health.add("Check SMS permissions and your default SIM.")
    if (synced > 0) health.add("Last workspace check: ${DateFormat.getTimeInstance().format(Date(synced))}")
    if (lastMessage.isNotEmpty()) health.add("Last SMS: $lastMessage")
    // A stored sync error is hidden while paused.
    if (settings.enabled) error?.let { health.add(it) }
    if (issue.isNotEmpty()) health.add(issue)
    status.text = health.joinToString("\n")
    toggle.text = if (busy) "Connecting\u2026" else if (settings.enabled) "Pause gateway" else "Enable background SMS"
    toggle.isEnabled = !busy
  }

  private fun pauseGateway() {
    // commit writes synchronously under gatewayLock. The service loop re-reads enabled on each run
    // and stops itself once it is false.
    synchronized(gatewayLock) { settings.prefs.edit().putBoolean("enabled", false).commit() }
    stopService(Intent(this, PhoneGatewayService::class.java))
    listOf("gateway-sync", "gateway-periodic").forEach { WorkManager.getInstance(this).cancelUniqueWork(it) }
    issue = ""; render()
  }

  private fun enable() {
    issue = ""
    val perms = mutableListOf(Manifest.permission.SEND_SMS, Manifest.permission.RECEIVE_SMS).apply {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) add(Manifest.permission.POST_NOTIFICATIONS)
    }
    val missing = perms.filterNot(settings::permitted)
    // 82 is the request code that onRequestPermissionsResult checks.
    if (missing.isNotEmpty()) requestPermissions(missing.toTypedArray(), 82) else connect()
  }

  override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    if (requestCode != 82) return
    // Only the two SMS permissions are required; a refused notification permission still allows
    // connecting.
    if (settings.permitted(Manifest.permission.SEND_SMS) && settings.permitted(Manifest.permission.RECEIVE_SMS)) connect() else {
      issue = "Allow SMS in Android app permissions to enable this phone."; render()
    }
  }

  private fun connect() {
    val sim = settings.defaultSim()
    // The SIM check comes before the busy guard, so this message can appear even while pairing.
    if (sim < 0) { issue = "Choose a default SMS SIM in Android Settings first."; render(); return }
    if (busy) return
    busy = true; render()
    deviceTasks.execute {
      try {
        val business = NativeConnection.pair(settings)
        // If the commit fails, check throws into the catch below, and the user sees the generic
        // connection message.
        check(settings.prefs.edit().putBoolean("builtIn", true).putBoolean("paired", true).putInt("sim", sim).putString("business", business).putBoolean("enabled", true).commit())
        GatewaySyncWorker.schedule(applicationContext)
        // The service starts only after the prefs are committed, because resumeIfEnabled reads
        // enabled from them.
        runOnUiThread { PhoneGatewayService.resumeIfEnabled(applicationContext); busy = false; if (!isDestroyed) render() }
      } catch (exception: Exception) {
        // Only GatewayError messages are shown as they are; any other failure shows the generic
        // text.
        runOnUiThread { busy = false; issue = (exception as? GatewayError)?.message ?: "Could not connect. Check the internet and your owner login."; if (!isDestroyed) render() }
      }
    }
  }
}
