// Stand-in for Capacitor's Android library, which no registry here serves: an activity showing the
// configured server URL in a WebView, with the plug-ins registered before onCreate on its bridge.
// call() is what Capacitor's JavaScript bridge does when the web page calls a plug-in method.
package com.getcapacitor

import android.app.Activity
import android.os.Bundle
import android.webkit.WebView
import com.getcapacitor.annotation.CapacitorPlugin
import java.net.URI

open class BridgeActivity : Activity() {
  private val plugins = mutableListOf<Plugin>()
  lateinit var bridge: Bridge

  fun registerPlugin(plugin: Class<out Plugin>) { plugins.add(plugin.getDeclaredConstructor().newInstance()) }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    val webView = WebView(this).also(::setContentView)
    val url = CapConfig.loadDefault(this).serverUrl
    // A WebView shows the root of a bare origin with its path, "/".
    webView.loadUrl(if (URI(url).rawPath.isEmpty()) "$url/" else url)
    bridge = Bridge(this, webView)
    plugins.forEach { it.bridge = bridge }
  }

  fun call(plugin: String, method: String): PluginCall {
    val target = plugins.first { it.javaClass.getAnnotation(CapacitorPlugin::class.java)?.name == plugin }
    val call = PluginCall()
    target.javaClass.methods.first { it.name == method && it.isAnnotationPresent(PluginMethod::class.java) }.invoke(target, call)
    return call
  }
}
