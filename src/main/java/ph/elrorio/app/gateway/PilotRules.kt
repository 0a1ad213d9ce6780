/*
 * Pure helpers that decide whether a text may be dispatched: phone number normalisation, strict
 * timestamp parsing and the final gate.
 */
package ph.elrorio.app.gateway

import java.text.SimpleDateFormat
import java.util.Locale

/**
 * "0917 123-4567" becomes "+639171234567"; any other shape returns null.
 */
internal fun canonicalNumber(raw: String): String? =
  Regex("(?:\\+?63|0)?(9\\d{9})").matchEntire(raw.trim().replace(Regex("[ ()-]"), ""))?.groupValues?.get(1)?.let { "+63$it" }

internal fun timestamp(input: String): Long? = Regex("(\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d)(?:\\.(\\d{1,9}))?(Z|[+-]\\d\\d:\\d\\d)")
  .matchEntire(input)?.let {
    // ".5" becomes "500", ".123456" becomes "123", and no fraction becomes "000".
    val milliseconds = it.groupValues[2].padEnd(3, '0').take(3)
    try { SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", Locale.US).apply { isLenient = false }.parse(it.groupValues[1] + "." + milliseconds + it.groupValues[3])?.time } catch (_: Throwable) { null }
  }

internal fun canDispatch(ready: Boolean, stopped: Boolean, configuredPhone: String, recipient: String, expires: Long, now: Long): Boolean =
  ready && !stopped && configuredPhone.isNotEmpty() && canonicalNumber(recipient) == configuredPhone && expires > now
