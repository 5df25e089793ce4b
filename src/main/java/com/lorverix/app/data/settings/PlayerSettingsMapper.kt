/*
 * Converts between stored AppSettings and the player's PlayerSettings in both directions. from
 * builds a complete PlayerSettings, filling empty language lists from the device language and
 * clamping numbers into fixed ranges. applyBack copies only the speed, aspect and subtitle fields
 * onto an existing AppSettings. Colours are masked back to 32 bits, so Int -1 is stored as
 * 0xFFFFFFFF rather than as a negative Long.
 */
package com.lorverix.app.data.settings

import com.lorverix.app.ui.player.PlayerSettings
import com.lorverix.app.ui.player.SubtitleBackground
import com.lorverix.app.ui.player.SubtitleEdge
import java.util.Locale

/**
 * Mirrors the player preferences into [PlayerSettings] and writes the in-player settings back.
 * Pure – the device-language default can be injected.
 */
object PlayerSettingsMapper {

    /**
     * Subtitle languages default to the device language and then English, without duplicates:
     * device "de" gives [de, en], and device "en" gives only [en]. Audio defaults to the device
     * language alone.
     */
    fun from(s: AppSettings, deviceLanguage: String = Locale.getDefault().language.ifBlank { "en" }): PlayerSettings {
        // Gestures count as enabled when any one of the four gesture flags is on.
        val gestures = s.gestureBrightness || s.gestureVolume || s.gestureSpeedHold || s.gesturePinchZoom
        // Clamping examples: a subtitle scale of 1.25 becomes 125, and 3.0 becomes 300 and then
        // 200. The countdown is kept to 5–30 s, long skip to 30–120 s, bottom offset to 0–40 and
        // opacity to 0–100. An edge name that matches no SubtitleEdge constant falls back to
        // OUTLINE or NONE according to subtitleOutline.
        return PlayerSettings(
            preferredAudioLanguages = s.preferredAudioLanguages.ifEmpty { listOf(deviceLanguage) },
            preferredSubtitleLanguages = s.preferredSubtitleLanguages.ifEmpty { listOf(deviceLanguage, "en").distinct() },
            subtitleMode = when (s.subtitleMode) {
                SubtitleMode.OffUnlessNeeded -> com.lorverix.app.ui.player.SubtitleMode.OFF_UNLESS_NEEDED
                SubtitleMode.AlwaysOn -> com.lorverix.app.ui.player.SubtitleMode.ALWAYS_ON
                SubtitleMode.ForcedOnly -> com.lorverix.app.ui.player.SubtitleMode.FORCED_ONLY
            },
            autoFetchExternalSubtitles = s.autoFetchSubtitles,
            subtitleSizePercent = (s.subtitleSizeScale * 100).toInt().coerceIn(50, 200),
            subtitleBold = s.subtitleBold,
            subtitleColor = s.subtitleColor.toInt(),
            subtitleBackground = if (s.subtitleBackground) SubtitleBackground.BOX else SubtitleBackground.NONE,
            subtitleBackgroundOpacityPercent = s.subtitleBgOpacity.coerceIn(0, 100),
            subtitleEdge = runCatching { SubtitleEdge.valueOf(s.subtitleEdge) }
                .getOrElse { if (s.subtitleOutline) SubtitleEdge.OUTLINE else SubtitleEdge.NONE },
            subtitleEdgeColor = s.subtitleEdgeColor.toInt(),
            subtitleBottomOffsetPercent = s.subtitleBottomPercent.coerceIn(0, 40),
            defaultSpeed = s.defaultSpeed,
            aspectDefault = when (s.defaultAspect) {
                // The names cross over: stored Fill plays as ZOOM, and stored Stretch plays as
                // FILL.
                AspectMode.Fill -> com.lorverix.app.ui.player.AspectMode.ZOOM
                AspectMode.Stretch -> com.lorverix.app.ui.player.AspectMode.FILL
                // The two fixed ratios have no player counterpart, so they play as FIT.
                AspectMode.Fit, AspectMode.Ratio16x9, AspectMode.Ratio4x3 -> com.lorverix.app.ui.player.AspectMode.FIT
            },
            gesturesEnabled = gestures,
            swipeBrightnessVolumeEnabled = s.gestureBrightness || s.gestureVolume,
            longPressSpeedEnabled = s.gestureSpeedHold,
            autoPlayNext = s.autoPlayNext,
            nextCountdownSec = s.nextEpisodeCountdownSec.coerceIn(5, 30),
            askBeforeNext = s.askBeforeNext,
            seekStepSeconds = s.seekStepSec,
            longSkipSeconds = s.longSkipSec.coerceIn(30, 120),
            pauseOnHeadphoneUnplug = s.pauseOnHeadphoneUnplug,
            keepScreenOn = s.keepScreenOn,
            autoRotate = s.orientation == OrientationMode.AutoRotate,
        )
    }

    /**
     * Write the in-player properties the user can change into the app-wide settings.
     * Non-player fields are left untouched.
     */
    fun applyBack(s: AppSettings, p: PlayerSettings): AppSettings = s.copy(
        defaultSpeed = p.defaultSpeed,
        defaultAspect = when (p.aspectDefault) {
            com.lorverix.app.ui.player.AspectMode.ZOOM -> AspectMode.Fill
            com.lorverix.app.ui.player.AspectMode.FILL -> AspectMode.Stretch
            // FIT keeps a previous Fit, Ratio16x9 or Ratio4x3, so Ratio4x3 survives a round trip.
            // Only a previous Fill or Stretch resets to Fit.
            com.lorverix.app.ui.player.AspectMode.FIT ->
                if (s.defaultAspect == AspectMode.Fill || s.defaultAspect == AspectMode.Stretch) AspectMode.Fit else s.defaultAspect
        },
        subtitleSizeScale = p.subtitleSizePercent / 100f,
        subtitleBold = p.subtitleBold,
        subtitleColor = p.subtitleColor.toLong() and 0xFFFFFFFFL,
        subtitleOutline = p.subtitleEdge != SubtitleEdge.NONE,
        subtitleBackground = p.subtitleBackground == SubtitleBackground.BOX,
        subtitleBgOpacity = p.subtitleBackgroundOpacityPercent,
        subtitleEdge = p.subtitleEdge.name,
        subtitleEdgeColor = p.subtitleEdgeColor.toLong() and 0xFFFFFFFFL,
        subtitleBottomPercent = p.subtitleBottomOffsetPercent,
    )
}
