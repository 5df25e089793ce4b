package com.lorverix.app.ui.player

/**
 * Player preferences: audio/subtitle languages, subtitle appearance, gestures,
 * seeking, next-episode and power/background behaviour.
 */
data class PlayerSettings(
    val preferredAudioLanguages: List<String> = listOf("en"),
    val preferredSubtitleLanguages: List<String> = listOf("en"),
    val subtitleMode: SubtitleMode = SubtitleMode.OFF_UNLESS_NEEDED,
    val preferSdhSubtitles: Boolean = false,
    val autoFetchExternalSubtitles: Boolean = true,

    // Subtitle appearance
    val subtitleSizePercent: Int = 100,
    val subtitleBold: Boolean = false,
    val subtitleColor: Int = 0xFFFFFFFF.toInt(),
    val subtitleBackground: SubtitleBackground = SubtitleBackground.NONE,
    val subtitleBackgroundOpacityPercent: Int = 60,
    val subtitleEdge: SubtitleEdge = SubtitleEdge.OUTLINE,
    val subtitleEdgeColor: Int = 0xFF000000.toInt(),
    val subtitleBottomOffsetPercent: Int = 8,

    val defaultSpeed: Float = 1f,
    val aspectDefault: AspectMode = AspectMode.FIT,

    val gesturesEnabled: Boolean = true,
    val doubleTapSeekEnabled: Boolean = true,
    val swipeBrightnessVolumeEnabled: Boolean = true,
    val swipeScrubEnabled: Boolean = true,
    val longPressSpeedEnabled: Boolean = true,

    // Seek step duration in seconds.
    val seekStepSeconds: Int = 10,

    // Long skip action duration in seconds.
    val longSkipSeconds: Int = 85,

    // Resume / next
    val autoPlayNext: Boolean = true,
    val nextCountdownSec: Int = 10,
    val askBeforeNext: Boolean = false,

    // Power / background
    val pauseOnHeadphoneUnplug: Boolean = true,
    val keepScreenOn: Boolean = true,
    val autoRotate: Boolean = false,
    val pipOnHome: Boolean = true,
)
