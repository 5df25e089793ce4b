package com.lorverix.app.ui.common

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.lorverix.app.ui.theme.Paper

/**
 * Draws one of the app's [GlyphKind] icons with plain strokes on a 24-unit grid; the app ships no
 * icon drawables. A null [contentDescription] leaves the glyph decorative.
 */
@Composable
fun Glyph(
    kind: GlyphKind,
    contentDescription: String? = null,
    tint: Color = Paper,
    size: Dp = 24.dp,
    modifier: Modifier = Modifier,
) {
    val described = if (contentDescription == null) modifier
    else modifier.semantics { this.contentDescription = contentDescription }
    Canvas(described.size(size)) {
        val u = this.size.minDimension / 24f
        val line = Stroke(width = 2f * u, cap = StrokeCap.Round)
        fun p(x: Float, y: Float) = Offset(x * u, y * u)
        fun seg(x1: Float, y1: Float, x2: Float, y2: Float) = drawLine(tint, p(x1, y1), p(x2, y2), line.width, StrokeCap.Round)
        fun poly(vararg xy: Float, close: Boolean = false, fill: Boolean = false) {
            val path = Path().apply {
                moveTo(xy[0] * u, xy[1] * u)
                for (i in 2 until xy.size step 2) lineTo(xy[i] * u, xy[i + 1] * u)
                if (close) close()
            }
            if (fill) drawPath(path, tint) else drawPath(path, tint, style = line)
        }
        fun ring(x: Float, y: Float, r: Float) = drawCircle(tint, r * u, p(x, y), style = line)
        fun box(x: Float, y: Float, w: Float, h: Float, r: Float = 2f) =
            drawRoundRect(tint, p(x, y), Size(w * u, h * u), CornerRadius(r * u), style = line)
        when (kind) {
            GlyphKind.Play -> poly(7f, 4f, 20f, 12f, 7f, 20f, close = true, fill = true)
            GlyphKind.Pause -> { box(6f, 5f, 3f, 14f, 1f); box(15f, 5f, 3f, 14f, 1f) }
            GlyphKind.Info -> { ring(12f, 12f, 9f); seg(12f, 11f, 12f, 17f); drawCircle(tint, 1.2f * u, p(12f, 7.5f)) }
            GlyphKind.Plus -> { seg(12f, 5f, 12f, 19f); seg(5f, 12f, 19f, 12f) }
            GlyphKind.Check -> poly(5f, 12.5f, 10f, 17.5f, 19f, 7f)
            GlyphKind.Share -> { ring(6f, 12f, 2.5f); ring(18f, 6f, 2.5f); ring(18f, 18f, 2.5f); seg(8.2f, 10.8f, 15.8f, 7.2f); seg(8.2f, 13.2f, 15.8f, 16.8f) }
            GlyphKind.Close -> { seg(6f, 6f, 18f, 18f); seg(18f, 6f, 6f, 18f) }
            GlyphKind.Search -> { ring(10.5f, 10.5f, 6f); seg(15f, 15f, 20f, 20f) }
            GlyphKind.Eye -> { poly(2f, 12f, 7f, 6.5f, 12f, 5f, 17f, 6.5f, 22f, 12f, 17f, 17.5f, 12f, 19f, 7f, 17.5f, close = true); ring(12f, 12f, 3f) }
            GlyphKind.ChevronDown -> poly(6f, 9f, 12f, 15f, 18f, 9f)
            GlyphKind.ChevronUp -> poly(6f, 15f, 12f, 9f, 18f, 15f)
            GlyphKind.Calendar -> { box(4f, 6f, 16f, 14f); seg(4f, 10f, 20f, 10f); seg(8f, 3.5f, 8f, 7f); seg(16f, 3.5f, 16f, 7f) }
            GlyphKind.Home -> poly(4f, 11f, 12f, 4f, 20f, 11f, 20f, 20f, 4f, 20f, close = true)
            GlyphKind.Film -> { box(4f, 5f, 16f, 14f); seg(8f, 5f, 8f, 19f); seg(16f, 5f, 16f, 19f) }
            GlyphKind.Tv -> { box(3f, 6f, 18f, 12f); seg(8f, 21f, 16f, 21f); seg(9f, 3f, 12f, 6f); seg(15f, 3f, 12f, 6f) }
            GlyphKind.Books -> { box(4f, 4f, 5f, 16f, 1f); box(10f, 4f, 5f, 16f, 1f); seg(16f, 5f, 20f, 19f) }
            GlyphKind.Person -> { ring(12f, 8f, 4f); poly(4f, 20f, 6f, 15f, 12f, 13.5f, 18f, 15f, 20f, 20f) }
            GlyphKind.Gear -> { ring(12f, 12f, 3.5f); ring(12f, 12f, 7.5f); spokes(this, tint, u, line.width) }
            GlyphKind.Star -> poly(12f, 3f, 14.6f, 9f, 21f, 9.3f, 16f, 13.4f, 17.6f, 20f, 12f, 16.3f, 6.4f, 20f, 8f, 13.4f, 3f, 9.3f, 9.4f, 9f, close = true, fill = true)
        }
    }
}

// Eight short teeth around the gear's ring.
private fun spokes(scope: DrawScope, tint: Color, u: Float, width: Float) = with(scope) {
    for (i in 0 until 8) {
        val a = Math.toRadians(i * 45.0)
        val c = Offset(12f * u, 12f * u)
        val d = Offset(kotlin.math.cos(a).toFloat(), kotlin.math.sin(a).toFloat())
        drawLine(tint, c + d * (7.5f * u), c + d * (10f * u), width, StrokeCap.Round)
    }
}

/** A round, [size]-wide touch target holding one [Glyph]; dimmed and inert when not [enabled]. */
@Composable
fun IconCircleButton(
    kind: GlyphKind,
    contentDescription: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    tint: Color = Paper,
    size: Dp = 40.dp,
    enabled: Boolean = true,
) {
    Box(
        modifier
            .size(size)
            .clip(CircleShape)
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick)
            .semantics { this.contentDescription = contentDescription }
            .alpha(if (enabled) 1f else 0.38f),
        contentAlignment = Alignment.Center,
    ) {
        Glyph(kind, tint = tint, size = 20.dp)
    }
}
