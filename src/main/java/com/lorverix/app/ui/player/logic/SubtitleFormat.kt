package com.lorverix.app.ui.player.logic

/**
 * Infers the subtitle MIME type for a side-loaded subtitle file, either from its URL or name
 * ([fromExtension]) or from its content ([sniff]). Kept pure (no media3 types) so it unit-tests off-device.
 */
object SubtitleFormat {
    const val VTT = "text/vtt"
    const val SSA = "text/x-ssa"
    const val SUBRIP = "application/x-subrip"
    const val TTML = "application/ttml+xml"

    /** Returns a MIME type from [urlOrName]'s file extension, or null if it does not look like a subtitle. */
    fun fromExtension(urlOrName: String?): String? {
        // Drops the query and fragment and lowercases, so "a.SRT?x=1" still maps to SubRip.
        val path = urlOrName?.substringBefore('?')?.substringBefore('#')?.lowercase() ?: return null
        return when {
            path.endsWith(".srt") -> SUBRIP
            path.endsWith(".vtt") || path.endsWith(".webvtt") -> VTT
            path.endsWith(".ass") || path.endsWith(".ssa") -> SSA
            // Any .xml path is taken as TTML.
            path.endsWith(".ttml") || path.endsWith(".dfxp") || path.endsWith(".xml") -> TTML
            else -> null
        }
    }

    /**
     * Sniffs a subtitle MIME type from the first lines of the decoded content, independent of the URL.
     * Defaults to SRT when nothing more specific matches.
     */
    fun sniff(head: String): String {
        // Skips a leading byte-order mark and whitespace so the header checks match from the real
        // first character.
        val t = head.trimStart('\uFEFF', ' ', '\n', '\r', '\t')
        return when {
            t.startsWith("WEBVTT") -> VTT
            // Only the SSA headers and "<tt" ignore case; "WEBVTT" and "<?xml" must match exactly.
            t.startsWith("[Script Info]", ignoreCase = true) || t.startsWith("[V4", ignoreCase = true) -> SSA
            t.startsWith("<?xml") || t.startsWith("<tt", ignoreCase = true) -> TTML
            else -> SUBRIP
        }
    }
}
