package com.lorverix.app.ui.common

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorverix.app.ui.theme.Paper
import com.lorverix.app.ui.theme.VermilionBase

/**
 * Stands in for one of the app's [GlyphKind] icons, which ship no art: one solid rounded square in
 * [tint]. A control's second state (Pause, ChevronUp, Check) is mixed toward vermilion, so the
 * two states differ in colour. A null [contentDescription] leaves the glyph decorative.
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
    val second = kind == GlyphKind.Pause || kind == GlyphKind.ChevronUp || kind == GlyphKind.Check
    Box(described.size(size).padding(size / 6).background(if (second) lerp(tint, VermilionBase, 0.5f) else tint, RoundedCornerShape(size / 8)))
}

/** A round, [size]-wide touch target holding one [Glyph] over its short [label]; dimmed and inert when not [enabled]. */
@Composable
fun IconCircleButton(
    kind: GlyphKind,
    contentDescription: String,
    label: String,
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
        GlyphWord(kind, label, tint, 14.dp, 10.sp)
    }
}

/** One [Glyph] over its short [word]: the content of a button that would otherwise hold only the glyph. */
@Composable
fun GlyphWord(kind: GlyphKind, word: String, tint: Color, size: Dp, fontSize: TextUnit) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Glyph(kind, tint = tint, size = size)
        Text(word, color = tint, style = TextStyle(fontSize = fontSize), maxLines = 1)
    }
}
