/*
 * Motion helpers that all read LocalReduceMotion: when it is true, motionMs returns 0, pressScale
 * holds scale 1 and shimmer returns the modifier unchanged.
 */
package com.lorverix.app.ui.common

import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.interaction.InteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer

/**
 * Defaults to false, so motion plays unless an ancestor provides true.
 */
val LocalReduceMotion = compositionLocalOf { false }

val EaseOutSoft = CubicBezierEasing(0.2f, 0.7f, 0.3f, 1.0f)

/**
 * For example, motionMs(300) gives 300, or 0 under reduced motion.
 */
@Composable
fun motionMs(ms: Int): Int = if (LocalReduceMotion.current) 0 else ms

fun Modifier.pressScale(source: InteractionSource, scale: Float = 0.96f): Modifier = composed {
    val pressed by source.collectIsPressedAsState()
    val reduce = LocalReduceMotion.current
    // Shrinks to scale only while pressed, and animates back to 1 over 120 ms on release.
    val target = if (pressed && !reduce) scale else 1f
    val s by animateFloatAsState(target, tween(if (reduce) 0 else 120), label = "press")
    graphicsLayer { scaleX = s; scaleY = s }
}

fun Modifier.shimmer(base: Color, highlight: Color): Modifier = composed {
    if (LocalReduceMotion.current) return@composed this
    val t = rememberInfiniteTransition(label = "shimmer")
    // Offset runs from -1 to 2 widths, so each sweep starts and ends fully off the content,
    // restarting every 1400 ms.
    val offset by t.animateFloat(
        initialValue = -1f,
        targetValue = 2f,
        animationSpec = infiniteRepeatable(tween(1400, easing = LinearEasing), RepeatMode.Restart),
        label = "x"
    )
    drawWithContent {
        drawContent()
        // Clamped so that a zero width still yields a nonzero gradient span.
        val w = size.width.coerceAtLeast(1f)
        // With width 200 and offset 0.5, the band centres at 100 and spans 20 to 180.
        val x = offset * w
        drawRect(
            brush = Brush.linearGradient(
                colors = listOf(Color.Transparent, highlight, Color.Transparent),
                start = Offset(x - w * 0.4f, 0f),
                end = Offset(x + w * 0.4f, 0f)
            )
        )
    }
}
