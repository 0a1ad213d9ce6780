/*
 * Gives the web layer an open() method that starts PhoneGatewayActivity only when the WebView is
 * showing a page under the connection origin.
 */
package ph.elrorio.app.gateway

import android.content.Intent
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin

@CapacitorPlugin(name = "HandsetGateway")
class HandsetGateway : Plugin() {
    @PluginMethod
    fun open(call: PluginCall) {
        activity.runOnUiThread {
            // The trailing slash stops look-alike prefixes from matching, and a null URL is
            // rejected.
            if (bridge.webView.url?.startsWith("${NativeConnection.origin(context)}/") != true) {
                call.reject("Open your Pivotdesk workspace first.")
                return@runOnUiThread
            }
            activity.startActivity(Intent(activity, PhoneGatewayActivity::class.java))
            call.resolve()
        }
    }
}
