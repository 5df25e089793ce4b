package com.lorverix.app.ui.player.logic

/**
 * Normalises mixed language-tag formats (`ISO 639-2` like
 * `eng`/`fre`/`ger`, or `ISO 639-1` like `en`/`fr`/`de`, sometimes with
 * region subtags like `en-US` or regional `pt-BR`) into a single canonical
 * key so a preference for one format matches tracks that emit the other.
 */
object Languages {

  /** Well-known languages, keyed by canonical (ISO 639-1, or best 3-letter). */
  private data class Lang(val iso2: String, val name: String, val iso3: List<String>)

  /**
   * Each entry's 2-letter code is its canonical key; the 3-letter aliases list both bibliographic
   * and terminology forms (e.g. "fre" and "fra") so either spelling resolves.
   */
  private val table = listOf(
    Lang("en", "English", listOf("eng")),
    Lang("es", "Spanish", listOf("spa")),
    Lang("fr", "French", listOf("fra", "fre")),
    Lang("de", "German", listOf("deu", "ger")),
    Lang("it", "Italian", listOf("ita")),
    Lang("pt", "Portuguese", listOf("por")),
    Lang("ru", "Russian", listOf("rus")),
    Lang("ja", "Japanese", listOf("jpn")),
    Lang("ko", "Korean", listOf("kor")),
    Lang("zh", "Chinese", listOf("zho", "chi", "cmn", "yue")),
    Lang("ar", "Arabic", listOf("ara")),
    Lang("hi", "Hindi", listOf("hin")),
    Lang("bn", "Bengali", listOf("ben")),
    Lang("tr", "Turkish", listOf("tur")),
    Lang("pl", "Polish", listOf("pol")),
    Lang("nl", "Dutch", listOf("nld", "dut")),
    Lang("sv", "Swedish", listOf("swe")),
    Lang("da", "Danish", listOf("dan")),
    Lang("no", "Norwegian", listOf("nor", "nob", "nno")),
    Lang("fi", "Finnish", listOf("fin")),
    Lang("cs", "Czech", listOf("ces", "cze")),
    Lang("sk", "Slovak", listOf("slk", "slo")),
    Lang("hu", "Hungarian", listOf("hun")),
    Lang("ro", "Romanian", listOf("ron", "rum")),
    Lang("bg", "Bulgarian", listOf("bul")),
    Lang("el", "Greek", listOf("ell", "gre")),
    Lang("he", "Hebrew", listOf("heb")),
    Lang("th", "Thai", listOf("tha")),
    Lang("vi", "Vietnamese", listOf("vie")),
    Lang("id", "Indonesian", listOf("ind")),
    Lang("ms", "Malay", listOf("msa", "may")),
    Lang("uk", "Ukrainian", listOf("ukr")),
    Lang("hr", "Croatian", listOf("hrv")),
    Lang("sr", "Serbian", listOf("srp")),
    Lang("sl", "Slovenian", listOf("slv")),
    Lang("fa", "Persian", listOf("fas", "per")),
    Lang("ta", "Tamil", listOf("tam")),
    Lang("te", "Telugu", listOf("tel")),
    Lang("ca", "Catalan", listOf("cat")),
    Lang("lt", "Lithuanian", listOf("lit")),
    Lang("lv", "Latvian", listOf("lav")),
    Lang("et", "Estonian", listOf("est")),
    Lang("is", "Icelandic", listOf("isl", "ice")),
    Lang("tl", "Filipino", listOf("fil", "tgl")),
  )

  /**
   * Every 2- and 3-letter code maps to its entry; e.g. "ger", "deu" and "de" all yield German.
   * Codes must stay unique across rows, since toMap keeps only the last entry for a repeated key.
   */
  private val byCode: Map<String, Lang> =
    table.flatMap { l -> (listOf(l.iso2) + l.iso3).map { it to l } }.toMap()

  /**
   * Lowercased primary subtag, dropping region (`en-US` → `en`) and treating
   * empty and the special codes `und` / `mul` / `zxx` / `mis` as unknown (null).
   */
  fun base(code: String?): String? {
    // Null and blank input both end up empty here, so they share the unknown path.
    val trimmed = code?.trim()?.lowercase().orEmpty()
    if (trimmed.isEmpty()) return null
    // Hyphen and underscore both separate subtags, so "pt-BR", "pt_BR" and "pt" reduce to the same
    // "pt" and regional variants are not told apart.
    val primary = trimmed.split('-', '_').first()
    return primary.takeIf { it != "und" && it != "mul" && it != "zxx" && it != "mis" }
  }

  /**
   * Canonical key for matching. Falls back to [base] for languages we don't
   * carry in the table, so unknown codes still match each other literally.
   */
  fun canonical(code: String?): String? {
    val b = base(code) ?: return null
    // Codes outside the table pass through as their lowercased primary subtag, e.g. "xyz-AB" →
    // "xyz".
    return byCode[b]?.iso2 ?: b
  }

  /** True when two tags name the same language. */
  fun same(a: String?, b: String?): Boolean {
    // Unknown or undetermined tags never match anything, including each other; same(null, null) is
    // false.
    val ca = canonical(a) ?: return false
    val cb = canonical(b) ?: return false
    return ca == cb
  }

  /**
   * Index of [language] within [preferences] using language-aware matching, or
   * -1 if it matches none. Both sides are compared canonically so
   * preference "en" matches a track tagged "eng" (and vice versa).
   */
  fun preferenceIndex(language: String?, preferences: List<String>): Int {
    val canon = canonical(language) ?: return -1
    for ((i, p) in preferences.withIndex()) {
      // The first matching preference wins, so "eng" against ["en", "eng"] returns 0.
      if (canonical(p) == canon) return i
    }
    return -1
  }

  /**
   * Human-readable name for a tag (`eng`/`en`/`en-US` → "English"). Known
   * languages map to their English name; unknown primary subtags fall back to
   * upper-cased; undetermined/empty returns null.
   */
  fun displayName(code: String?): String? {
    val b = base(code) ?: return null
    val lang = byCode[b]
    // Unknown codes show as their bare primary subtag, e.g. "xyz" → "XYZ".
    return lang?.name ?: b.uppercase()
  }

  /** Sort key by display name; unknown tags sort last. */
  fun sortKey(code: String?): String = displayName(code) ?: "~"
}
