package com.lorverix.app.ui.nav

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.lorverix.app.ui.common.Glyph
import com.lorverix.app.ui.common.GlyphKind
import com.lorverix.app.ui.common.EaseOutSoft as easeOutSoft
import com.lorverix.app.ui.common.motionMs
import com.lorverix.app.ui.common.pressScale
import com.lorverix.app.ui.theme.GoldHairline as goldHairline
import com.lorverix.app.ui.theme.InkSurface as inkSurface
import com.lorverix.app.ui.theme.PaperMuted as paperMuted
import com.lorverix.app.ui.theme.Vermilion as vermilion

/** Map a [Tab] to its glyph. */
private fun Tab.glyph(): GlyphKind = when (this) {
    // This when is exhaustive, so adding a Tab will not compile until it has a glyph here.
    Tab.Today -> GlyphKind.Home
    Tab.Movies -> GlyphKind.Film
    Tab.Series -> GlyphKind.Tv
    Tab.Shelf -> GlyphKind.Books
    Tab.You -> GlyphKind.Person
}

/**
 * The Ink dock — one equal-width item per [Tab]: a glyph over a label. The
 * selected tab gets a tinted pill behind it and a vermilion tint, both
 * animated, with a press-scale on tap.
 *
 * State-hoisted: the caller passes the current [tab] plus an [onSelect]
 * callback, which is called for every tap, including on the current tab.
 *
 * Bottom inset is handled inside (`navigationBarsPadding`), so the caller
 * need not pad it again.
 *
 * @property tab the destination currently shown as selected, or null for none.
 * @property onSelect called with the tapped tab.
 * @property modifier outer modifier; the dock fills its width.
 */
@Composable
fun InkDock(
    tab: Tab?,
    onSelect: (Tab) -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(inkSurface.copy(alpha = 0.97f)),
    ) {
        // Hairline divider in gold.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(0.5.dp)
                .background(goldHairline.copy(alpha = 0.5f)),
        )
        // Because the inset padding comes before height, the row is 64dp tall plus the navigation
        // bar inset. It is not squeezed into 64dp.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .navigationBarsPadding() // bottom inset handled here
                .height(64.dp)
                .padding(horizontal = 6.dp),
            horizontalArrangement = Arrangement.SpaceEvenly,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The order of Tab.entries sets the order of the dock. When tab is null, no item
            // matches, so nothing is selected.
            Tab.entries.forEach { item ->
                DockItem(
                    tab = item,
                    selected = item == tab,
                    onClick = { onSelect(item) },
                    modifier = Modifier.weight(1f),
                )
            }
        }
    }
}

/** A single dock destination: glyph + label, pill highlight when selected. */
@Composable
private fun DockItem(
    tab: Tab,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier,
) {
    // One interaction source is shared by pressScale and clickable, so the scale follows the same
    // presses that trigger the click. It is remembered so press state survives recomposition.
    val interaction = remember { MutableInteractionSource() }

    val tint by animateColorAsState(
        targetValue = if (selected) vermilion else paperMuted,
        animationSpec = tween(durationMillis = motionMs(200)),
        label = "tint",
    )
    // The unselected target is Transparent rather than no background, so the pill fades out
    // instead of vanishing.
    val lozenge by animateColorAsState(
        targetValue = if (selected) vermilion.copy(alpha = 0.24f) else Color.Transparent,
        animationSpec = tween(durationMillis = motionMs(280), easing = easeOutSoft),
        label = "pill",
    )

    // The slot takes its weighted share of the width. Only the centred pill inside it responds to
    // taps.
    Box(
        modifier = modifier.height(64.dp),
        contentAlignment = Alignment.Center,
    ) {
        // Order matters here. Clip comes before background so the pill gets rounded corners.
        // Semantics and clickable come after clip, so the tap target is the pill. Padding comes
        // last, so it sits inside both the pill and the tap target.
        Column(
            modifier = Modifier
                .pressScale(interaction, scale = 0.94f)
                .clip(RoundedCornerShape(16.dp))
                .background(lozenge)
                .semantics {
                    // Role and selected state let accessibility services announce this as a tab
                    // and say whether it is selected.
                    role = Role.Tab
                    this.selected = selected
                    contentDescription = tab.label
                }
                .clickable(
                    interactionSource = interaction,
                    indication = null,
                    onClick = onClick,
                )
                .padding(horizontal = 10.dp, vertical = 6.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Glyph(
                kind = tab.glyph(),
                tint = tint,
                size = 22.dp,
            )
            // One line with no wrapping keeps every item the same height.
            Text(
                text = tab.label,
                color = tint,
                style = TextStyle(
                    fontSize = 10.sp,
                    fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Medium,
                ),
                maxLines = 1,
                softWrap = false,
            )
        }
    }
}
