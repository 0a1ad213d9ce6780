/*
 * A foreground service that runs a sync every 20 seconds while the gateway is enabled and native.
 * Each start command first posts the ongoing notification, then stops at once if either flag is
 * off. The started flag keeps each service instance to one repeating task. That task re-checks
 * both flags on every run and stops the service when either is false. resumeIfEnabled starts the
 * service and falls back to scheduled work if Android refuses a foreground start.
 */
package ph.elrorio.app.gateway

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

class PhoneGatewayService : Service() {
  private val executor = Executors.newSingleThreadScheduledExecutor()
  private var started = false

  override fun onBind(intent: Intent?): IBinder? = null

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    val settings = GatewaySettings(this)
    val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      manager.createNotificationChannel(NotificationChannel("phone-gateway", "SMS gateway", NotificationManager.IMPORTANCE_LOW))
    }
    val open = PendingIntent.getActivity(this, 0, Intent(this, PhoneGatewayActivity::class.java), PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
    val notice = NotificationCompat.Builder(this, "phone-gateway")
      .setSmallIcon(android.R.drawable.stat_notify_chat)
      .setContentTitle("Counterly SMS gateway")
      .setContentText("Checking for approved business texts. Tap to manage or pause.")
      .setContentIntent(open)
      .setOngoing(true)
      .setOnlyAlertOnce(true)
      .build()
    // A service started with startForegroundService must call startForeground promptly, so this
    // runs before the flags decide whether to stop.
    startForeground(3721, notice)
    if (!settings.enabled || !settings.native) { stopSelf(); return START_NOT_STICKY }
    // onStartCommand can run many times per instance; only the first schedules the loop.
    if (!started) {
      started = true
      // The first run is immediate. After that, each run starts 20 seconds after the previous one
      // finishes, so runs never overlap.
      executor.scheduleWithFixedDelay({
        if (settings.enabled && settings.native) GatewaySyncWorker.runSync(applicationContext, 0) else stopSelf()
      }, 0, 20, TimeUnit.SECONDS)
    }
    // START_STICKY lets the system recreate the service after it is killed.
    return START_STICKY
  }

  override fun onDestroy() {
    // shutdownNow interrupts any sync that is running and cancels later runs.
    executor.shutdownNow(); super.onDestroy()
  }

  companion object {
    @JvmStatic
    fun resumeIfEnabled(context: Context) {
      val settings = GatewaySettings(context)
      if (settings.native && settings.enabled) try {
        ContextCompat.startForegroundService(context, Intent(context, PhoneGatewayService::class.java))
      } catch (_: IllegalStateException) {
        // Foreground start not allowed right now; fall back to scheduled work.
        GatewaySyncWorker.schedule(context)
      }
    }
  }
}
