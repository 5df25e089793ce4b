package com.lorverix.app.ui.player.logic

/**
 * Formats a millisecond position for the player's time/seek displays. Pure and locale-stable
 * so the rendering is deterministic and unit-testable.
 */
object TimeFormat {
    /** `m:ss`, or `h:mm:ss` once the position passes an hour. Negative input clamps to zero. */
    fun clock(ms: Long): String {
        // Truncates to whole seconds, so 59_999 shows 0:59.
        val total = ms.coerceAtLeast(0L) / 1000
        val h = total / 3600
        val m = (total % 3600) / 60
        val s = total % 60
        // Locale.US keeps ASCII digits whatever the device locale.
        return if (h > 0) String.format(java.util.Locale.US, "%d:%02d:%02d", h, m, s)
        else String.format(java.util.Locale.US, "%d:%02d", m, s)
    }

    /**
     * Formats a subtitle sync delay as a signed offset in seconds with one decimal: `1200ms` → `+1.2 s`,
     * `-800ms` → `-0.8 s`, `0` → `0.0 s`. Rounds to the nearest 0.1 s.
     */
    fun delay(ms: Long): String {
        // Math.round rounds halves upward, so -850 ms gives -8 and "-0.8 s", while 850 ms gives
        // "+0.9 s".
        val tenths = Math.round(ms / 100.0)
        val sign = when {
            tenths > 0 -> "+"
            tenths < 0 -> "-"
            else -> ""
        }
        // The sign comes from the rounded value, so -40 ms prints "0.0 s".
        val abs = Math.abs(tenths)
        return "$sign${abs / 10}.${abs % 10} s"
    }
}
