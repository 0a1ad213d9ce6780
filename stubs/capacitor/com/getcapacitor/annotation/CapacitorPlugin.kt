// Stand-in for Capacitor's Android library, which no registry here serves: only what the app calls.
package com.getcapacitor.annotation

annotation class CapacitorPlugin(val name: String)
