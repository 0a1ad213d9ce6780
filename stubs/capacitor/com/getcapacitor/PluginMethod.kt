// Stand-in for Capacitor's Android library, which no registry here serves: only what the app calls.
package com.getcapacitor

@Target(AnnotationTarget.FUNCTION)
annotation class PluginMethod
