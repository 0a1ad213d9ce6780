// Stand-in for Capacitor's Android library, which no registry here serves: one call from the web
// page, holding how the plug-in answered it.
package com.getcapacitor

class PluginCall {
  var resolved = false
    private set
  var error: String? = null
    private set

  fun resolve() { resolved = true }
  fun reject(message: String) { error = message }
}
