package com.lorverix.app.ui.player

/**
 * Named one-tap subtitle-style presets.
 *
 * Each preset overrides ONLY the subtitle-styling fields of
 * [PlayerSettings]; all other fields are left untouched, so applying a
 * preset never resets what the user chose elsewhere.
 */
enum class SubtitlePreset(val label: String) {
    /**
     * Opacity 60 is kept although the background is NONE, so it only shows if BOX is chosen later.
     */
    CLASSIC("Classic"),
    HIGH_CONTRAST("High contrast"),
    YELLOW_ON_BLACK("Yellow on black"),
    LARGE_PRINT("Large print");

    /**
     * Every branch sets all seven styling fields, edge color included even with edge NONE, so
     * matches also requires that edge color. Bottom offset is never touched, so a preset keeps the
     * user's lift.
     */
    fun apply(s: PlayerSettings): PlayerSettings = when (this) {
        CLASSIC -> s.copy(
            subtitleSizePercent = 100,
            subtitleBold = false,
            subtitleBackground = SubtitleBackground.NONE,
            subtitleColor = 0xFFFFFFFF.toInt(),
            subtitleBackgroundOpacityPercent = 60,
            subtitleEdge = SubtitleEdge.OUTLINE,
            subtitleEdgeColor = 0xFF000000.toInt(),
        )
        HIGH_CONTRAST -> s.copy(
            subtitleSizePercent = 120,
            subtitleBold = true,
            subtitleBackground = SubtitleBackground.BOX,
            subtitleColor = 0xFFFFFFFF.toInt(),
            subtitleBackgroundOpacityPercent = 100,
            subtitleEdge = SubtitleEdge.NONE,
            subtitleEdgeColor = 0xFF000000.toInt(),
        )
        YELLOW_ON_BLACK -> s.copy(
            subtitleSizePercent = 120,
            subtitleBold = true,
            subtitleBackground = SubtitleBackground.BOX,
            subtitleColor = 0xFFFFE600.toInt(),
            subtitleBackgroundOpacityPercent = 100,
            subtitleEdge = SubtitleEdge.NONE,
            subtitleEdgeColor = 0xFF000000.toInt(),
        )
        LARGE_PRINT -> s.copy(
            subtitleSizePercent = 160,
            subtitleBold = true,
            subtitleBackground = SubtitleBackground.BOX,
            subtitleColor = 0xFFFFFFFF.toInt(),
            subtitleBackgroundOpacityPercent = 80,
            subtitleEdge = SubtitleEdge.NONE,
            subtitleEdgeColor = 0xFF000000.toInt(),
        )
    }

    /** True iff [s]'s styling fields match this preset exactly. */
    fun matches(s: PlayerSettings): Boolean = apply(s) == s

    /**
     * Presets differ in at least one field, so at most one can match; YELLOW_ON_BLACK differs from
     * HIGH_CONTRAST only in text color.
     */
    companion object {
        /** The preset [s] is currently set to, or null for a custom combination. */
        fun current(s: PlayerSettings): SubtitlePreset? = entries.firstOrNull { it.matches(s) }
    }
}
