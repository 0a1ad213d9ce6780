// Stand-in for Capacitor's Android library, which no registry here serves: reads server.url from
// the app's assets/capacitor.config.json.
package com.getcapacitor

import android.content.Context
import org.json.JSONObject

class CapConfig private constructor(val serverUrl: String) {
  companion object {
    fun loadDefault(context: Context) = CapConfig(JSONObject(context.assets.open("capacitor.config.json")
      .bufferedReader().use { it.readText() }).getJSONObject("server").getString("url"))
  }
}
