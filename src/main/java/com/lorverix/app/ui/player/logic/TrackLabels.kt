package com.lorverix.app.ui.player.logic

/**
 * Builds presentable labels for audio + subtitle tracks and groups
 * external subtitles by language.
 */
object TrackLabels {

    /**
     * Word boundaries keep short markers whole, so "English (SDH)" matches but "Chinese" does not
     * match "hi".
     */
    private val SDH_REGEX = Regex("\\b(sdh|hi|cc|hearing[ -]impaired|closed captions?)\\b", RegexOption.IGNORE_CASE)
    private val FORCED_REGEX = Regex("\\bforced\\b", RegexOption.IGNORE_CASE)

    fun looksSdh(label: String?): Boolean = label != null && SDH_REGEX.containsMatchIn(label)
    fun looksForced(label: String?): Boolean = label != null && FORCED_REGEX.containsMatchIn(label)

    /**
     * Pretty-print a channel count for the audio track chip.
     */
    fun channelLayout(count: Int): String? = when {
        // A count of zero or less means unknown, so the chip omits the channel part.
        count <= 0 -> null
        count == 1 -> "Mono"
        count == 2 -> "Stereo"
        count == 6 -> "5.1"
        count == 8 -> "7.1"
        else -> "${count}ch"
    }

    /**
     * Map a MIME type or codec string into a user-friendly label.
     */
    fun codecName(mimeOrCodec: String?): String? {
        val c = mimeOrCodec?.lowercase() ?: return null
        // First match wins, so "eac3" must be tested before "ac3", which it contains.
        return when {
            "eac3" in c || "ec-3" in c || "ec3" in c -> "Dolby Digital+"
            "ac3" in c || "ac-3" in c -> "Dolby Digital"
            "truehd" in c || "true-hd" in c -> "TrueHD"
            "dts" in c -> "DTS"
            "opus" in c -> "Opus"
            "mp4a" in c || "aac" in c -> "AAC"
            "mpeg" in c || "mp3" in c -> "MP3"
            "vorbis" in c -> "Vorbis"
            "flac" in c -> "FLAC"
            else -> null
        }
    }

    /**
     * Produce a per-track display string for the audio sheet. We show
     * `<language> · <channels> · <codec>` and append `rawLabel` in parens
     * only when it adds information (and isn't already part of the label).
     * Duplicate labels get a numeric suffix via [numberDuplicates].
     */
    fun audioLabels(tracks: List<TrackInfo>): Map<String, String> {
        val base = LinkedHashMap<String, String>(tracks.size)
        for (t in tracks) {
            val parts = ArrayList<String>(4)
            // A resolved language wins; otherwise a non-blank rawLabel stands in as the first
            // part.
            val lang = Languages.displayName(t.language) ?: t.rawLabel?.takeIf { it.isNotBlank() } ?: "Unknown"
            parts += lang
            channelLayout(t.channelCount)?.let { parts += it }
            codecName(t.codec)?.let { parts += it }
            var label = parts.joinToString(" · ")
            val rawlabel = t.rawLabel
            val addRaw = rawlabel != null && rawlabel.isNotBlank() && !label.contains(rawlabel, ignoreCase = true)
            // When the language didn't resolve, rawLabel is already the first part, so it isn't
            // appended again.
            if (addRaw && Languages.displayName(t.language) != null) {
                label = "$label ($rawlabel)"
            }
            base[t.key] = label
        }
        return numberDuplicates(tracks, base)
    }

    /**
     * Subtitle sheet labels: language + SDH + forced + source name for
     * external entries.
     */
    fun subtitleLabels(tracks: List<TrackInfo>): Map<String, String> {
        val base = LinkedHashMap<String, String>(tracks.size)
        for (t in tracks) {
            // Prefer the language code, but fall back to the raw label only
            // when it isn't just an SDH or forced marker.
            val lang = Languages.displayName(t.language) ?: run {
                val raw = t.rawLabel
                // Marker-only raw labels are dropped here because the isSdh and isForced flags add
                // those words.
                if (raw.isNullOrBlank() || looksSdh(raw) || looksForced(raw)) null else raw
            } ?: "Unknown"
            val extras = ArrayList<String>(3)
            extras += lang
            if (t.isSdh) extras += "SDH"
            if (t.isForced) extras += "Forced"
            var label = extras.joinToString(" · ")
            if (t.isExternal && !t.sourceName.isNullOrBlank()) {
                label = "$label · ${t.sourceName}"
            }
            base[t.key] = label
        }
        return numberDuplicates(tracks, base)
    }

    private fun numberDuplicates(
        tracks: List<TrackInfo>,
        base: Map<String, String>,
    ): Map<String, String> {
        val counts = HashMap<String, Int>()
        // Counts every label across all tracks. Two "English · Stereo" entries become "English ·
        // Stereo 1" and "English · Stereo 2". Unique labels stay bare.
        val seenCounts = base.values.groupingBy { it }.eachCount()
        val out = LinkedHashMap<String, String>(tracks.size)
        for (t in tracks) {
            // Every key is present because base was built from these same tracks.
            val lbl = base.getValue(t.key)
            val dupes = seenCounts[lbl] ?: 0
            if (dupes > 1) {
                val n = (counts[lbl] ?: 0) + 1
                counts[lbl] = n
                out[t.key] = "$lbl $n"
            } else {
                out[t.key] = lbl
            }
        }
        return out
    }

    /**
     * Group subtitles into Embedded + [Languages.displayName] sections for
     * the subtitle sheet. Embedded always first, language groups follow in
     * the user's preferred order. The preferred order is matched by
     * canonicalized language code via [Languages].
     */
    fun groupSubtitles(
        tracks: List<TrackInfo>,
        preferred: List<String>,
    ): List<Pair<String, List<TrackInfo>>> {
        val embedded = tracks.filter { !it.isExternal }
        val external = tracks.filter { it.isExternal }
        val out = ArrayList<Pair<String, List<TrackInfo>>>()
        if (embedded.isNotEmpty()) out += "Embedded" to embedded
        val byIetf = LinkedHashMap<String, MutableList<TrackInfo>>()
        for (t in external) {
            // Externals with an unresolved language share one "und" (undetermined) group, which
            // Languages names as nothing, so it reads "Unknown" and sorts last. Input order is kept
            // inside each group.
            val code = Languages.canonical(t.language) ?: "und"
            byIetf.getOrPut(code) { mutableListOf() } += t
        }
        val sorted = byIetf.entries.sortedWith(
            compareBy(
                { entry ->
                    val idx = Languages.preferenceIndex(entry.key, preferred)
                    // Languages not in the preferred list go after every preferred one, then sort
                    // by sortKey.
                    if (idx < 0) Int.MAX_VALUE else idx
                },
                { Languages.sortKey(it.key) },
            ),
        )
        for ((code, list) in sorted) {
            out += (Languages.displayName(code) ?: "Unknown") to list
        }
        return out
    }
}
