package com.lorverix.app.ui.player

import android.graphics.Color
import android.graphics.Typeface
import androidx.media3.ui.CaptionStyleCompat
import androidx.media3.ui.SubtitleView

/**
 * Applies [PlayerSettings] subtitle fields onto a Media3 [SubtitleView]:
 * fractional size (settings is a percent of the classic 5.33% cell height),
 * bottom padding (user lift + a small base lift while the controls are showing),
 * and the CaptionStyleCompat (text color, background box w/ opacity, edge presets).
 */
object SubtitleStyleApplier {

    fun apply(view: SubtitleView, s: PlayerSettings, controlsVisible: Boolean) {
        view.setApplyEmbeddedStyles(true)
        // Cue-embedded sizes are ignored so the user's size wins, while embedded colors and styles
        // still apply.
        view.setApplyEmbeddedFontSizes(false)
        // Clamped to 50–200; for example 150 gives 1.5 × DEFAULT_TEXT_SIZE_FRACTION.
        view.setFractionalTextSize(
            s.subtitleSizePercent.coerceIn(50, 200) * SubtitleView.DEFAULT_TEXT_SIZE_FRACTION / 100f,
        )
        // With controls showing and an offset of 20, padding is 0.14 + 0.20 = 0.34, capped at 0.6.
        val basePad = if (controlsVisible) 0.14f else 0f
        view.setBottomPaddingFraction(
            (basePad + s.subtitleBottomOffsetPercent.coerceIn(0, 40) / 100f).coerceAtMost(0.6f),
        )
        val bgColor = when (s.subtitleBackground) {
            SubtitleBackground.NONE -> Color.TRANSPARENT
            // Integer math: 60% opacity gives alpha 255 * 60 / 100 = 153.
            SubtitleBackground.BOX -> Color.argb(
                255 * s.subtitleBackgroundOpacityPercent.coerceIn(0, 100) / 100,
                0, 0, 0,
            )
        }
        val edgeType = when (s.subtitleEdge) {
            SubtitleEdge.NONE -> CaptionStyleCompat.EDGE_TYPE_NONE
            SubtitleEdge.OUTLINE -> CaptionStyleCompat.EDGE_TYPE_OUTLINE
            SubtitleEdge.DROP_SHADOW -> CaptionStyleCompat.EDGE_TYPE_DROP_SHADOW
            SubtitleEdge.RAISED -> CaptionStyleCompat.EDGE_TYPE_RAISED
        }
        view.setStyle(
            CaptionStyleCompat(
                s.subtitleColor,
                bgColor,
                Color.TRANSPARENT, // window color
                edgeType,
                s.subtitleEdgeColor,
                if (s.subtitleBold) Typeface.DEFAULT_BOLD else Typeface.DEFAULT,
            ),
        )
    }
}
