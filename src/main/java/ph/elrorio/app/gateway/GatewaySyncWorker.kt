/*
 * Runs the gateway sync in the background through WorkManager. schedule() registers a unique
 * 15-minute periodic job that needs a network connection, then asks for an immediate run through
 * request(). request() only enqueues when the gateway is enabled and paired. Every run goes
 * through runSync, which holds a process-wide lock, calls GatewayEngine.sync and then clears or
 * records a user-facing message under "syncError".
 */
package ph.elrorio.app.gateway

import android.content.Context
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.ListenableWorker
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import java.util.concurrent.TimeUnit

class GatewaySyncWorker(context: Context, params: WorkerParameters) : Worker(context, params) {
    companion object {
        /**
         * Shared by every runSync caller in the process, so two syncs never overlap.
         */
        private val syncLock = Any()
        private val network = Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()
        internal fun runSync(applicationContext: Context, runAttemptCount: Int): ListenableWorker.Result = synchronized(syncLock) {
            val settings = GatewaySettings(applicationContext)
            try {
                GatewayEngine(applicationContext).sync()
                settings.prefs.edit().remove("syncError").apply()
                ListenableWorker.Result.success()
            } catch (error: Exception) {
                // Only GatewayError messages reach the user, and any other exception is replaced
                // by a generic hint.
                val message = (error as? GatewayError)?.message ?: "Sync interrupted. Check internet and retry."
                settings.prefs.edit().putString("syncError", message).apply()
                // Attempts 0, 1 and 2 ask for a retry and attempt 3 fails, so a sync is tried at
                // most four times.
                if (runAttemptCount < 3) ListenableWorker.Result.retry() else ListenableWorker.Result.failure()
            }
        }
        fun request(ctx: Context) {
            val settings = GatewaySettings(ctx)
            if (!settings.enabled || !settings.prefs.getBoolean("paired", false)) return
            // With KEEP, a new request is dropped while a "gateway-sync" job is already pending or
            // running.
            WorkManager.getInstance(ctx).enqueueUniqueWork("gateway-sync", ExistingWorkPolicy.KEEP,
                OneTimeWorkRequest.Builder(GatewaySyncWorker::class.java).setConstraints(network).build())
        }
        fun schedule(ctx: Context) {
            // KEEP leaves an existing periodic schedule untouched, so calling schedule() again
            // does not reset its interval.
            WorkManager.getInstance(ctx).enqueueUniquePeriodicWork("gateway-periodic",
                ExistingPeriodicWorkPolicy.KEEP,
                PeriodicWorkRequest.Builder(GatewaySyncWorker::class.java, 15, TimeUnit.MINUTES)
                    .setConstraints(network).build())
            // Also asks for an immediate one-off sync instead of waiting for the periodic job,
            // subject to request()'s enabled and paired checks.
            request(ctx)
        }
    }
    override fun doWork(): Result = runSync(applicationContext, runAttemptCount)
}
