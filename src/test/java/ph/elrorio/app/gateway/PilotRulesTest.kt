/*
 * Checks the pure helpers: canonicalNumber turns Philippine mobile numbers into +63 form,
 * timestamp parses ISO-8601 with a zone into epoch milliseconds, and canDispatch holds only when
 * every condition does.
 */
package ph.elrorio.app.gateway

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class PilotRulesTest {
  private val phone = "+639123456789"

  @Test fun canonicalNumberTakesPhilippineMobileFormsOnly() {
    // Spaces, parentheses and dashes are accepted; a 08 prefix, a missing digit, trailing text,
    // another country code and dots are not.
    listOf("0912 345 6789", "639123456789", "+639123456789", " (0912) 345-6789 ", "9123456789").forEach { assertEquals(it, phone, canonicalNumber(it)) }
    listOf("", "0812 345 6789", "+63912345678", "09123456789 1", "+1 912 345 6789", "0912.345.6789").forEach { assertNull(it, canonicalNumber(it)) }
  }

  @Test fun timestampTakesFractionsAndZones() {
    assertEquals(1767323045000L, timestamp("2026-01-02T03:04:05Z"))
    assertEquals(1767323045500L, timestamp("2026-01-02T03:04:05.5Z"))
    // Digits past the millisecond are cut off, not rounded: .123456789 gives 123.
    assertEquals(1767323045123L, timestamp("2026-01-02T03:04:05.123456789Z"))
    // +08:00 is eight hours ahead of UTC, so the same wall time is 28,800,000 ms earlier.
    assertEquals(1767323045000L - 8 * 3_600_000L, timestamp("2026-01-02T03:04:05+08:00"))
    // No zone, an impossible date, a space for T and ten fraction digits give null.
    listOf("2026-01-02T03:04:05", "2026-02-30T03:04:05Z", "2026-01-02 03:04:05Z", "2026-01-02T03:04:05.1234567890Z").forEach { assertNull(it, timestamp(it)) }
  }

  @Test fun canDispatchNeedsEveryCondition() {
    // The numbers are compared in canonical form, so 0912 345 6789 matches; each false case
    // changes one argument.
    assertTrue(canDispatch(true, false, phone, "0912 345 6789", 2, 1))
    assertFalse(canDispatch(false, false, phone, phone, 2, 1))
    assertFalse(canDispatch(true, true, phone, phone, 2, 1))
    assertFalse(canDispatch(true, false, "", "", 2, 1))
    assertFalse(canDispatch(true, false, phone, "+639123456780", 2, 1))
    assertFalse(canDispatch(true, false, phone, phone, 1, 1))
  }
}
