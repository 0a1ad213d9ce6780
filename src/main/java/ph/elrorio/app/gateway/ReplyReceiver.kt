/*
 * Joins the parts of an incoming SMS from one sender into one body and hands it, with its
 * subscription and first-part timestamp, to GatewayEngine.incoming on deviceTasks, then requests a
 * sync; goAsync holds the broadcast open until finish runs.
 */
package ph.elrorio.app.gateway

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.provider.Telephony

/** Captures an incoming SMS reply and hands it to the gateway engine. */
class ReplyReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != Telephony.Sms.Intents.SMS_RECEIVED_ACTION) return
        val settings = GatewaySettings(context)
        // Unless native is set, an empty phone drops every message, and only a sender whose
        // canonicalNumber equals phone passes.
        if (!settings.native && settings.phone.isEmpty()) return
        val sms = Telephony.Sms.Intents.getMessagesFromIntent(intent)
        val first = sms.firstOrNull() ?: return
        val address = first.originatingAddress ?: return
        if (!settings.native && canonicalNumber(address) != settings.phone) return
        // Parts that name different senders are dropped, not merged.
        if (sms.any { it.originatingAddress != address }) return
        val subscription = (intent.extras?.get("android.telephony.extra.SUBSCRIPTION_INDEX")
            ?: intent.extras?.get("subscription")) as? Number
        val subscriptionId = subscription?.toInt() ?: -1
        val body = sms.joinToString(separator = "") { it.messageBody.orEmpty() }
        val sentAt = sms.first().timestampMillis
        val pending = goAsync()
        deviceTasks.execute {
            try {
                GatewayEngine(context).incoming(address, body, subscriptionId, sentAt)
                GatewaySyncWorker.request(context)
            } finally {
                pending.finish()
            }
        }
    }
}
