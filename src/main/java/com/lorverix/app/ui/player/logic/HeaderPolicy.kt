package com.lorverix.app.ui.player.logic

import java.net.URI
import java.util.Locale

/**
 * Decides whether the player's request headers should ride on a given media
 * request.
 */
object HeaderPolicy {

    /** The host component of [url], lowercased, or null if there isn't one. */
    fun hostOf(url: String): String? = runCatching { URI(url).host?.lowercase(Locale.ROOT) }.getOrNull()

    /** Only for http(s) requests: always to the stream's own host, otherwise
     *  to any host that is not listed as subtitle-only. */
    fun shouldApply(
        requestHost: String?,
        scheme: String?,
        streamHost: String?,
        subtitleOnlyHosts: Set<String>,
    ): Boolean {
        // Exact, case-sensitive match: null, file or "HTTPS" schemes never get headers.
        if (scheme != "http" && scheme != "https") return false
        val host = requestHost?.lowercase(Locale.ROOT) ?: return false
        // Runs before the set check, so the stream's own host wins even if listed; set entries
        // must be lowercase to match.
        if (host == streamHost?.lowercase(Locale.ROOT)) return true
        return host !in subtitleOnlyHosts
    }
}
