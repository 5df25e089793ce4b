package com.lorverix.app.ui.player.logic

/**
 * Pure policy functions for picking media tracks from [TrackInfo] metadata, so these
 * are unit-testable without a device. Global rules:
 *
 *  - audio: best [SelectionPrefs.audioLanguages] match, then default, then list order;
 *    nothing is picked when no language matches.
 *  - subtitle: only tracks in a preferred subtitle language (forced-only mode also accepts
 *    forced tracks matching the audio language); in off-unless-needed mode subtitles stay
 *    off when the audio language is already a preferred subtitle language.
 */
object TrackSelection {

    /** Pick the audio track to activate; `null` = keep the current default. */
    fun chooseAudio(audio: List<TrackInfo>, audioLanguages: List<String>): String? {
        // Empty track or preference list yields null, so the current default track stays active.
        if (audio.isEmpty() || audioLanguages.isEmpty()) return null
        // Best language match first, then the default track, then list order. A
        // language must actually match — an arbitrary non-preferred track is never
        // activated.
        val ranked = audio.mapIndexed { i, t -> Triple(i, t, Languages.preferenceIndex(t.language, audioLanguages)) }
            .filter { it.third >= 0 }
            .sortedWith(compareBy({ it.third }, { if (it.second.isDefault) 0 else 1 }, { it.first }))
        return ranked.firstOrNull()?.second?.key
    }

    /** Language of the selected audio track, else the default track, else the first one. */
    fun audioLanguage(audio: List<TrackInfo>, selectedKey: String?): String? =
        (audio.firstOrNull { it.key == selectedKey } ?: audio.firstOrNull { it.isDefault } ?: audio.firstOrNull())?.language

    fun chooseSubtitle(
        subs: List<TrackInfo>,
        audioLanguage: String?,
        prefs: SelectionPrefs,
    ): SubtitleChoice {
        // With no preferred subtitle languages, subtitles are never auto-enabled, not even forced
        // tracks.
        if (prefs.subtitleLanguages.isEmpty() || subs.isEmpty()) return SubtitleChoice.Off
        // The audio is "foreign" when its language is not one of the preferred subtitle languages.
        val foreign = Languages.preferenceIndex(audioLanguage, prefs.subtitleLanguages) < 0
        // External tracks are only candidates when auto-use of external subtitles is enabled.
        val selectable = subs.filterNot { it.isExternal && !prefs.autoUseExternal }

        // Branch order matters: FORCED_ONLY is tested first, so the foreign check never applies in
        // that mode.
        return when {
            prefs.mode == AutoSubtitleMode.FORCED_ONLY ->
                // Only forced tracks in a preferred language or matching audio; off if none.
                selectable.filter { it.isForced && (Languages.preferenceIndex(it.language, prefs.subtitleLanguages) >= 0 || Languages.same(it.language, audioLanguage)) }
                    .let { rank(it, prefs.subtitleLanguages, prefs, audioLanguage) }.firstOrNull()
                    ?.let { SubtitleChoice.Track(it.key) } ?: SubtitleChoice.Off

            prefs.mode == AutoSubtitleMode.OFF_UNLESS_NEEDED && !foreign -> SubtitleChoice.Off

            else ->
                // Tracks whose language is in the user's preference list; best-ranked first.
                selectable.filter { Languages.preferenceIndex(it.language, prefs.subtitleLanguages) >= 0 }
                    .let { rank(it, prefs.subtitleLanguages, prefs, audioLanguage) }.firstOrNull()
                    ?.let { SubtitleChoice.Track(it.key) } ?: SubtitleChoice.Off
        }
    }

    /**
     * Stable ranking: language preference, then non-forced, then embedded, then SDH preference,
     * then hash-matched, then source order, then list position.
     */
    fun rank(
        cands: List<TrackInfo>,
        langs: List<String>,
        prefs: SelectionPrefs,
        audioLanguage: String?,
    ): List<TrackInfo> = cands
        .withIndex()
        .sortedWith(
            compareBy(
                { Languages.preferenceIndex(it.value.language, langs).let { i -> if (i < 0) Int.MAX_VALUE else i } }, // preferred language first
                { if (it.value.isForced) 1 else 0 },                 // non-forced before forced
                { if (it.value.isExternal) 1 else 0 },               // embedded before external
                { if (it.value.isSdh == prefs.preferSdh) 0 else 1 }, // sdh==prefer first
                { if (it.value.hashMatched) 0 else 1 },              // hash-matched first
                { it.value.sourceOrder },                            // source order
                { it.index },                                        // list position
            )
        )
        .map { it.value }

    /**
     * Re-applies a remembered subtitle state: off if it was turned off, otherwise the
     * best-ranked track in the remembered language. `null` when nothing is remembered
     * or no track matches.
     */
    fun applyRemembered(
        subs: List<TrackInfo>,
        rememberedLanguage: String?,
        rememberedOff: Boolean,
        prefs: SelectionPrefs,
    ): SubtitleChoice? {
        // An explicit off wins over any remembered language.
        if (rememberedOff) return SubtitleChoice.Off
        // null, unlike Off, means there is nothing to re-apply.
        if (rememberedLanguage == null) return null
        // Every candidate already matches the remembered language, so the order comes from the
        // forced, external, SDH, hash and source-order keys.
        val ranked = rank(subs.filter { Languages.same(it.language, rememberedLanguage) }, listOf(rememberedLanguage), prefs, null)
        val key = ranked.firstOrNull()?.key ?: return null
        return SubtitleChoice.Track(key)
    }
}
