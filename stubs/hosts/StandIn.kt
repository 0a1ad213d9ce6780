// Host side of a run on the JVM (tests, the start): the base of the server stand-ins, and what
// Android gives the app that the JVM lacks. The https stand-ins are reached by their names through
// the JVM's hosts file (stubs/hosts/hosts) and trusted through the keystore the build makes.
package stubs

import com.sun.net.httpserver.HttpServer
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.security.KeyStore
import java.util.UUID
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

abstract class StandIn(host: String, port: Int) : AutoCloseable {
  class Request(val method: String, val path: String, val query: String?, private val headers: Map<String, List<String>>, val body: String) {
    fun header(name: String) = headers.entries.firstOrNull { it.key.equals(name, true) }?.value?.firstOrNull()
  }

  /** The owner's session cookie, as signing in to the site in the WebView sets it. */
  val session = "session=${UUID.randomUUID()}"

  private val server = if (port == 443) HttpsServer.create(InetSocketAddress(host, port), 0).apply { httpsConfigurator = HttpsConfigurator(tls) }
    else HttpServer.create(InetSocketAddress(host, port), 0)

  init {
    server.createContext("/") { exchange ->
      val request = Request(exchange.requestMethod, exchange.requestURI.path, exchange.requestURI.query, exchange.requestHeaders, exchange.requestBody.readBytes().decodeToString())
      val (code, answer) = synchronized(this) { handle(request) }
      val bytes = answer?.toString()?.toByteArray() ?: ByteArray(0)
      exchange.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
      exchange.responseBody.use { it.write(bytes) }
    }
    server.start()
  }

  /** The status and the JSON answer (none for null) of one request. */
  protected abstract fun handle(request: Request): Pair<Int, Any?>

  protected fun Request.signedIn() = header("Cookie")?.split("; ")?.contains(session) == true

  override fun close() = server.stop(0)

  companion object {
    private val tls by lazy {
      val store = KeyStore.getInstance("PKCS12").apply { File(System.getProperty("javax.net.ssl.trustStore")).inputStream().use { load(it, "stand-in".toCharArray()) } }
      val keys = KeyManagerFactory.getInstance("SunX509").apply { init(store, "stand-in".toCharArray()) }
      SSLContext.getInstance("TLS").apply { init(keys.keyManagers, null, null) }
    }

    /** The keystore and the PATCH method that Android has and the JVM's HttpURLConnection refuses. */
    fun prepareHost() {
      AndroidKeyStore.install()
      @Suppress("UNCHECKED_CAST")
      val methods = HttpURLConnection::class.java.getDeclaredField("methods").apply { isAccessible = true }.get(null) as Array<String>
      if ("PATCH" !in methods) methods[methods.indexOf("TRACE")] = "PATCH"
    }
  }
}
