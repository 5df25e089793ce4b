package com.lorverix.app.domain

/**
 * Pure relative-time phrasing: "2 hours ago", "yesterday", "3 days ago".
 * Callers pass the timestamp and "now" in epoch milliseconds.
 */
object RelativeTime {

    fun ago(thenMs: Long, nowMs: Long): String {
        // A timestamp later than now clamps to zero and reads "just now" rather than a negative
        // span.
        val seconds = ((nowMs - thenMs) / 1000).coerceAtLeast(0)
        if (seconds < 45) return "just now"
        if (seconds < 90) return "1 minute ago"
        // Adding half a unit rounds to the nearest one: 150 s gives (150 + 30) / 60 = 3 minutes.
        if (seconds < 45 * 60) return "${(seconds + 30) / 60} minutes ago"
        if (seconds < 90 * 60) return "1 hour ago"
        if (seconds < 22 * 3600) return "${(seconds + 1800) / 3600} hours ago"
        if (seconds < 36 * 3600) return "yesterday"
        if (seconds < 26 * 86_400) return "${(seconds + 43_200) / 86_400} days ago"
        return "over a month ago"
    }
}
