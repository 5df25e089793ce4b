package com.lorverix.app.domain

/**
 * Tiny CJK (Han/Hiragana/Katakana/Hangul) detector with no Android or ICU dependency.
 *
 * Detecting the input script maps a query to a matching language tag:
 *  - Han only              -> "zh-Hans" (works for both Chinese and kanji-only Japanese)
 *  - Kana (Hiragana/Katakana) -> "ja" (only Japanese uses kana)
 *  - Hangul                -> "ko"
 */
internal object CjkText {

    /**
     * Tests single UTF-16 units, so characters encoded as surrogate pairs match none of these
     * ranges.
     */
    private fun isHan(c: Char) =
        c.code in 0x4E00..0x9FFF ||   // CJK Unified Ideographs (most common)
        c.code in 0x3400..0x4DBF ||   // CJK Extension A
        c.code in 0xF900..0xFAFF      // CJK Compatibility Ideographs

    fun containsHan(s: String) = s.any(::isHan)

    fun containsKana(s: String) = s.any {
        it.code in 0x3040..0x30FF     // Hiragana + Katakana
    }

    fun containsHangul(s: String) = s.any {
        it.code in 0xAC00..0xD7A3 ||  // Hangul syllables
        it.code in 0x1100..0x11FF     // Hangul Jamo
    }

    /**
     * True when any single character belongs to any of the three scripts.
     */
    fun containsCjk(s: String) = containsHan(s) || containsKana(s) || containsHangul(s)

    /**
     * The language tag matching the query's dominant script, or null when the
     * query contains no CJK script.
     */
    fun localeTag(s: String): String? = when {
        // Order matters: Japanese usually mixes kanji with kana, so kana must win over Han. Text
        // with Han alone falls through to "zh-Hans".
        containsKana(s) -> "ja"
        containsHangul(s) -> "ko"
        containsHan(s) -> "zh-Hans"
        else -> null
    }
}
