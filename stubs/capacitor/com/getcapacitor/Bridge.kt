// Stand-in for Capacitor's Android library, which no registry here serves: the WebView of the app.
package com.getcapacitor

import android.app.Activity
import android.webkit.WebView

class Bridge(val activity: Activity, val webView: WebView)
