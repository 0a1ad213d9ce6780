package ph.elrorio.app

import android.graphics.Bitmap
import android.graphics.Canvas
import java.io.File
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import ph.elrorio.app.gateway.GatewayRun
import ph.elrorio.app.gateway.PhoneGatewayActivity

/**
 * The app's start in its host, Robolectric, with the workspace stand-in (`mvn -B test -Dtest=StartApp`):
 * launches MainActivity, calls HandsetGateway.open as the web page does, opens the gateway screen
 * it starts, then signs in, allows SMS and taps Enable. Prints the screen and draws it to target/.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp : GatewayRun() {
  @Test fun start() {
    val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    println("Workspace page: ${main.bridge.webView.url}; HandsetGateway.open resolved: ${main.call("HandsetGateway", "open").resolved}")
    val screen = Robolectric.buildActivity(PhoneGatewayActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
    show(screen, "gateway")
    signInAndAllow()
    screen.tap()
    show(screen, "gateway-enabled")
  }

  private fun show(screen: PhoneGatewayActivity, name: String) {
    val view = screen.window.decorView
    val picture = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }
    File("target/$name.png").outputStream().use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }
    println("---- target/$name.png\n${screen.texts.joinToString("\n")}")
  }
}
