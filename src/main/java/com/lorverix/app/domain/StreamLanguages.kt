/*
 * Detects a stream's audio languages from whole-word matches in its text and from country-code
 * flags, then adds Multi when multi-audio words appear. Results keep first-seen order: text
 * matches in pattern order, then new flag languages, then Multi.
 */
package com.lorverix.app.domain

/** 从流的文本和旗帜 token 识别一组音轨语言。 */
object StreamLanguages {
    /**
     * No letter or digit may touch a token, so "Movie.ENG.1080p" matches English but "en" inside
     * "Stephen" does not.
     */
    private val wordStart = "(?<![\\p{L}\\d])"
    private val wordEnd = "(?![\\p{L}\\d])"
    private val caseInsensitive = RegexOption.IGNORE_CASE

    /** 语言名与其匹配模式;结果按此顺序排列。 */
    private val patterns: List<Pair<String, Regex>> = listOf(
        "English" to Regex("${wordStart}(?:english|eng|en)$wordEnd", caseInsensitive),
        "Spanish" to Regex("${wordStart}(?:spanish|espa[nñ]ol|latino|castellano|esp|spa)$wordEnd", caseInsensitive),
        "French" to Regex("${wordStart}(?:french|fran[cç]ais|vf|vff|vostfr|fra|fre|truefrench)$wordEnd", caseInsensitive),
        "German" to Regex("${wordStart}(?:german|deutsch|ger|deu)$wordEnd", caseInsensitive),
        "Italian" to Regex("${wordStart}(?:italian|italiano|ita)$wordEnd", caseInsensitive),
        "Portuguese" to Regex("${wordStart}(?:portuguese|portugu[eê]s|dublado|por|pt-br)$wordEnd", caseInsensitive),
        "Russian" to Regex("${wordStart}(?:russian|rus)$wordEnd", caseInsensitive),
        "Japanese" to Regex("${wordStart}(?:japanese|jap|jpn)$wordEnd", caseInsensitive),
        "Korean" to Regex("${wordStart}(?:korean|kor)$wordEnd", caseInsensitive),
        "Chinese" to Regex("${wordStart}(?:chinese|mandarin|cantonese|chi|zho|chs|cht)$wordEnd|[\\u4e00-\\u9fff]", caseInsensitive),
        "Hindi" to Regex("${wordStart}(?:hindi|hin)$wordEnd", caseInsensitive),
        "Arabic" to Regex("${wordStart}(?:arabic|ara)$wordEnd", caseInsensitive),
        "Turkish" to Regex("${wordStart}(?:turkish|tur)$wordEnd", caseInsensitive),
        "Polish" to Regex("${wordStart}(?:polish|pol)$wordEnd", caseInsensitive),
    )

    /**
     * Maps uppercase country codes to language names; detect ignores codes that are not listed
     * here.
     */
    private val flagLanguage: Map<String, String> = mapOf(
        "US" to "English",
        "GB" to "English",
        "ES" to "Spanish",
        "MX" to "Spanish",
        "FR" to "French",
        "DE" to "German",
        "IT" to "Italian",
        "PT" to "Portuguese",
        "BR" to "Portuguese",
        "RU" to "Russian",
        "JP" to "Japanese",
        "KR" to "Korean",
        "CN" to "Chinese",
        "TW" to "Chinese",
        "IN" to "Hindi",
        "SA" to "Arabic",
        "TR" to "Turkish",
        "PL" to "Polish",
    )

    /**
     * @param text 要识别的流文本。
     * @param flags 国家代码形式的旗帜 token(不区分大小写)。
     */
    fun detect(text: String, flags: List<String> = emptyList()): List<String> {
        // The insertion-ordered set drops duplicates, so a language found by both text and a flag
        // appears once, at its first position.
        val found = LinkedHashSet<String>()
        // The Chinese pattern also matches any single CJK ideograph without word bounds.
        patterns.forEach { (lang, re) -> if (re.containsMatchIn(text)) found.add(lang) }
        // Flags are uppercased before lookup, so "br" yields Portuguese.
        flags.forEach { flag -> flagLanguage[flag.uppercase()]?.let { found.add(it) } }
        // Accepts an optional space, dot or hyphen between words, as in "Dual.Audio".
        if (Regex("${wordStart}(?:multi|dual[ .\\-]?audio|multi[ .\\-]?audio)$wordEnd", caseInsensitive)
                .containsMatchIn(text)) {
            found.add("Multi")
        }
        return found.toList()
    }
}
