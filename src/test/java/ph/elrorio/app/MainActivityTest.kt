/*
 * Checks that HandsetGateway.open, called as the web page calls it, resolves and starts
 * PhoneGatewayActivity while the WebView shows the workspace page, and rejects without starting
 * anything once the page is elsewhere.
 */
package ph.elrorio.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import ph.elrorio.app.gateway.GatewayRun
import ph.elrorio.app.gateway.PhoneGatewayActivity

class MainActivityTest : GatewayRun() {
  @Test fun webPageOpensGatewayOnlyUnderWorkspaceOrigin() {
    val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    val opened = main.call("HandsetGateway", "open")
    assertTrue(opened.resolved)
    assertEquals(PhoneGatewayActivity::class.java.name, shadowOf(main).nextStartedActivity.component?.className)

    // A URL that begins with the workspace origin's text but names another host must not pass.
    main.bridge.webView.loadUrl("http://localhost:3000.evil.example/")
    assertEquals("Open your Pivotdesk workspace first.", main.call("HandsetGateway", "open").error)
    assertNull(shadowOf(main).nextStartedActivity)
  }
}
