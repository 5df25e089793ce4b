package com.lorverix.app.domain

/** Input-hardening helpers. */
object QaGuards {
    /** Minimum query length before searching: 1 when the query starts with a CJK character, else 2. */
    fun minSearchLength(query: String): Int =
        if (query.trim().firstOrNull()?.let { isCjk(it) } == true) 1 else 2

    /** The guard applied at the search call site. */
    fun isSearchable(query: String): Boolean {
        val q = query.trim()
        // The query is trimmed first, so spaces never count. "a" fails, while a single CJK
        // character passes.
        return q.length >= minSearchLength(q) && q.isNotEmpty()
    }

    /**
     * Characters outside these blocks, such as CJK punctuation, fall back to the two-character
     * minimum.
     */
    private fun isCjk(c: Char): Boolean = when (Character.UnicodeBlock.of(c)) {
        Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS,
        Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_A,
        Character.UnicodeBlock.CJK_COMPATIBILITY_IDEOGRAPHS,
        Character.UnicodeBlock.HIRAGANA,
        Character.UnicodeBlock.KATAKANA,
        Character.UnicodeBlock.HANGUL_SYLLABLES,
        Character.UnicodeBlock.HANGUL_JAMO,
        -> true
        else -> false
    }

    /** Whitelist of schemes the app will hand to an external handler. */
    fun isSafeExternalUrl(url: String?): Boolean {
        if (url == null) return false
        val trimmed = url.trim()
        // The scheme is the text before the first colon, lowercased, so "HTTPS:" matches. Without
        // a colon the scheme is empty and the URL is rejected.
        val scheme = trimmed.substringBefore(':', "").lowercase()
        // Rejects a bare scheme such as "https:" with nothing after it.
        if (scheme.isEmpty() || trimmed.length <= scheme.length + 1) return false
        return scheme in setOf("http", "https", "stremio", "magnet")
    }

    /** Dedupe + drop blanks from option lists, preserving order. */
    fun distinctOptions(options: List<String>): List<String> =
        options.filter { it.isNotBlank() }.distinct()
}
