/*
 * Turns sent and delivered callbacks, addressed by elrorio-pilot URIs as host/first-segment/part,
 * into a success flag and passes it to GatewayEngine.result with that segment, part index and
 * host, then requests a sync off the main thread.
 */
package ph.elrorio.app.gateway

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.provider.Telephony
import android.telephony.SmsMessage

/** Records sent/delivered callbacks from the Android SMS system. */
class SmsResultReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val target = intent.data ?: return
        // Only elrorio-pilot URIs with exactly two path segments are handled, and the second
        // must parse as an integer part index.
        if (target.scheme != "elrorio-pilot" || target.pathSegments.size != 2) return
        val part = target.pathSegments[1].toIntOrNull() ?: return
        // For the delivered host, success needs a parsable status-report PDU with STATUS_COMPLETE;
        // any other host counts as success only when resultCode is RESULT_OK.
        val succeeded = if (target.host == "delivered") {
            val pdu = intent.getByteArrayExtra("pdu") ?: return
            val format = intent.getStringExtra("format")
            // A PDU that throws while parsing counts as a failed delivery.
            val report = try {
                if (format != null) SmsMessage.createFromPdu(pdu, format) else SmsMessage.createFromPdu(pdu)
            } catch (e: RuntimeException) {
                null
            }
            report != null && report.status == Telephony.Sms.STATUS_COMPLETE
        } else resultCode == Activity.RESULT_OK
        val pending = goAsync()
        deviceTasks.execute {
            try {
                GatewayEngine(context).result(target.pathSegments[0], part, target.host.orEmpty(), succeeded)
                GatewaySyncWorker.request(context)
            } finally { pending.finish() }
        }
    }
}
