// Stand-in for Capacitor's Android library, which no registry here serves: a plug-in sees the
// bridge it was registered on, its activity and context.
package com.getcapacitor

import android.app.Activity
import android.content.Context

open class Plugin {
  lateinit var bridge: Bridge
  val activity: Activity get() = bridge.activity
  val context: Context get() = bridge.activity
}
