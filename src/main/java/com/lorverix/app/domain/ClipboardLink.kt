package com.lorverix.app.domain

import com.lorverix.app.data.remote.AddonUrls

/**
 * Pure detection of "the clipboard looks like something we can install as an addon". The
 * clipboard only ever offers when the content already passes [AddonUrls.normalizeManifestUrl]
 * — so anything random the user copied is silently ignored and never surfaces the card.
 *
 * Accepted prefixes: `stremio:`, `https://` and `http://`.
 *
 * We keep this object narrow: a permissive prefix gate + the canonical normalizer is all
 * the safety we need.
 */
object ClipboardLink {
    /** The trimmed [text] when it looks like an addon-install URL, else null. */
    fun detect(text: String?): String? {
        // Null and whitespace-only input both end up empty here and return null.
        val trimmed = text?.trim().orEmpty()
        if (trimmed.isEmpty()) return null
        // Length is measured after trimming.
        if (trimmed.length > 2_000) return null // bound a hostile giant paste
        // Any inner space, tab or newline rejects the text, so copied sentences never qualify.
        if (trimmed.any { it.isWhitespace() }) return null // we expect a single token
        // The lowercase copy serves only the prefix test; the original casing is what gets
        // normalized and returned.
        val lower = trimmed.lowercase()
        val plausible = lower.startsWith("stremio:") || lower.startsWith("https://") || lower.startsWith("http://")
        if (!plausible) return null
        // Returns the trimmed text, not the normalized URL, so lastSeen comparisons use the raw
        // link.
        return if (AddonUrls.normalizeManifestUrl(trimmed).getOrNull() != null) trimmed else null
    }

    /**
     * True when we should actually show the card: the feature is [enabled], [link] isn't null,
     * it differs from [lastSeen], and it is not [alreadyInstalled].
     */
    fun shouldOffer(
        link: String?,
        enabled: Boolean,
        lastSeen: String,
        alreadyInstalled: Boolean,
    ): Boolean {
        if (!enabled || link == null) return false
        // Exact string match: a link already offered is not offered again until the clipboard
        // changes.
        if (link == lastSeen) return false
        if (alreadyInstalled) return false
        return true
    }
}
