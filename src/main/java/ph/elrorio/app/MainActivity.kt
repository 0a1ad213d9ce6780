/*
 * Hosts the web app in a Capacitor bridge, registering the HandsetGateway plug-in ahead of
 * super.onCreate.
 */
package ph.elrorio.app

import android.os.Bundle
import com.getcapacitor.BridgeActivity
import ph.elrorio.app.gateway.HandsetGateway

class MainActivity : BridgeActivity() {
  override fun onCreate(savedInstanceState: Bundle?) {
    registerPlugin(HandsetGateway::class.java)
    super.onCreate(savedInstanceState)
  }
}
