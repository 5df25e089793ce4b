/*
 * Draws the rotating featured carousel for the home screen. FeaturedHero holds the active index in
 * remembered state, and a keyed LaunchedEffect advances it every HERO_ROTATE_MS. The timer does
 * not run with fewer than two items, while the user has paused it, while a finger is down, or
 * under reduced motion. Swipes and dot taps move the index through go(), which wraps at both ends.
 * AnimatedContent crossfades one HeroSlide per index, and each slide lays out the artwork, a
 * scrim, the metadata, three action buttons, the HeroDots pager and an optional rating, handing
 * the shown item back through the callbacks.
 */
package com.lorverix.app.ui.home

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorverix.app.domain.model.MetaPreview
import com.lorverix.app.ui.common.ArtImage
import com.lorverix.app.ui.common.GlyphKind
import com.lorverix.app.ui.common.Glyph
import com.lorverix.app.ui.common.GlyphWord
import com.lorverix.app.ui.common.LocalReduceMotion
import com.lorverix.app.ui.common.pressScale
import com.lorverix.app.ui.theme.Gold
import com.lorverix.app.ui.theme.Ink
import com.lorverix.app.ui.theme.OnAccent
import com.lorverix.app.ui.theme.Paper
import com.lorverix.app.ui.theme.Vermilion
import kotlinx.coroutines.delay

/**
 * Time between automatic advances; the wait starts over whenever the effect below restarts.
 */
internal const val HERO_ROTATE_MS = 8_000L

/**
 * Crossfade length in milliseconds; reduced motion swaps it for 0 so slides cut instantly.
 */
internal const val HERO_CROSSFADE_MS = 900

/** 62% of screen height, clamped to 440–680dp. */
@Composable
internal fun heroHeight(): Dp {
    val screenHeight = LocalConfiguration.current.screenHeightDp
    // Worked values: 800dp gives 496dp, 600dp gives 372dp clamped up to 440dp, 1200dp gives 744dp
    // clamped down to 680dp.
    return (screenHeight * 0.62f).coerceIn(440f, 680f).dp
}

/**
 * Hosts the carousel state. saved is asked once per slide composition, so the List button reflects
 * the caller's current answer.
 */
@Composable
internal fun FeaturedHero(
    items: List<MetaPreview>,
    fallbackType: String,
    saved: (MetaPreview) -> Boolean,
    reduceMotion: Boolean,
    onPlay: (MetaPreview) -> Unit,
    onInfo: (MetaPreview) -> Unit,
    onToggleSave: (MetaPreview) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Returning before any remember keeps the index math below away from an empty list, where
    // lastIndex is -1 (coerceIn would throw) and go would divide by zero.
    if (items.isEmpty()) return

    // Either the parameter or the composition local turns reduced motion on.
    val reducedMotion = reduceMotion || LocalReduceMotion.current
    // Kept as the MutableIntState object rather than only a delegate so go can write it directly.
    // It is remembered without keys, so the index survives a change of items.
    val activeState = remember { mutableIntStateOf(0) }
    val active by activeState
    // reducedMotion only seeds the first value; later changes do not reset it, which is why the
    // effect also checks reducedMotion itself.
    var userPaused by remember { mutableStateOf(reducedMotion) }
    var interacting by remember { mutableStateOf(false) }
    // Guards against a list that shrank after the index was stored, e.g. active 4 with 3 items
    // shows index 2. The stored value stays 4 until the next goTo.
    val safeIndex = active.coerceIn(0, items.lastIndex)

    // Shared by the timer, the swipe handler and the dots so every path wraps the same way.
    fun goTo(index: Int) = go(items, activeState, index)

    // Every key change cancels and relaunches the effect. A manual move resets the full 8-second
    // wait, and pausing or touching cancels a pending delay.
    LaunchedEffect(safeIndex, userPaused, interacting, items.size, reducedMotion) {
        // A single item has nothing to rotate to.
        if (items.size < 2 || userPaused || interacting || reducedMotion) return@LaunchedEffect
        delay(HERO_ROTATE_MS)
        // At the last index this wraps to 0, e.g. 3 items at index 2: (3 % 3 + 3) % 3 = 0.
        goTo(safeIndex + 1)
    }

    // Both pointer handlers sit on this outer Box, so they see touches anywhere on the slide,
    // including over the buttons.
    Box(
        modifier
            .fillMaxWidth()
            .height(heroHeight())
            .semantics { contentDescription = "Featured titles" }
            // Holds auto-rotation while a finger is down.
            .pointerInput(Unit) {
                // requireUnconsumed = false lets this see the down even when the drag detector or
                // a clickable consumes it; setting interacting stops the timer through the
                // effect's keys.
                awaitEachGesture {
                    awaitFirstDown(requireUnconsumed = false)
                    interacting = true
                    // The loop only ends once no pointer is pressed, so with several fingers
                    // rotation stays held until the last one lifts.
                    do {
                        val event = awaitPointerEvent()
                    } while (event.changes.any { it.pressed })
                    interacting = false
                }
            }
            .pointerInput(items.size) {
                // Sums horizontal movement in pixels across one drag; the block is keyed on
                // items.size, so it restarts when the list length changes.
                var dragAmount = 0f
                detectHorizontalDragGestures(
                    onDragStart = { dragAmount = 0f },
                    onHorizontalDrag = { _, delta -> dragAmount += delta },
                    onDragEnd = {
                        when {
                            // A drag must pass 60px either way. Leftward (negative) goes forward
                            // and rightward goes back, and going back from 0 wraps to the last
                            // item through go. Shorter drags change nothing.
                            dragAmount < -60f -> goTo(safeIndex + 1)
                            dragAmount > 60f -> goTo(safeIndex - 1)
                        }
                    },
                )
            },
    ) {
        // During a fade both the old and new index are composed, so the content lambda coerces the
        // index again in case the list shrank while an outgoing slide is still shown.
        AnimatedContent(
            targetState = safeIndex,
            modifier = Modifier.fillMaxSize(),
            transitionSpec = {
                val duration = if (reducedMotion) 0 else HERO_CROSSFADE_MS
                fadeIn(tween(duration, easing = LinearEasing)) togetherWith
                    fadeOut(tween(duration, easing = LinearEasing))
            },
            label = "hero",
        ) { index ->
            val item = items[index.coerceIn(0, items.lastIndex)]
            // Each slide carries its own HeroDots, so the pager fades with the slide; onSelect
            // jumps straight to the tapped index through goTo.
            HeroSlide(
                item = item,
                index = index,
                total = items.size,
                fallbackType = fallbackType,
                isSaved = saved(item),
                onPlay = { onPlay(item) },
                onInfo = { onInfo(item) },
                onToggleSave = { onToggleSave(item) },
                pager = {
                    HeroDots(
                        index = index,
                        count = items.size,
                        paused = userPaused,
                        onToggle = { userPaused = !userPaused },
                        onSelect = ::goTo,
                    )
                },
            )
        }
    }
}

/**
 * Stacks the artwork, a full-size gradient scrim and a bottom-aligned text column, and places the
 * pager beside the rating at the bottom.
 */
@Composable
private fun HeroSlide(
    item: MetaPreview,
    index: Int,
    total: Int,
    fallbackType: String,
    isSaved: Boolean,
    onPlay: () -> Unit,
    onInfo: () -> Unit,
    onToggleSave: () -> Unit,
    pager: @Composable () -> Unit,
) {
    Box(Modifier.fillMaxSize()) {
        // The background image is preferred, with the poster used when background is null.
        ArtImage(item.background ?: item.poster, item.title, Modifier.fillMaxSize())
        // The scrim darkens the top edge and the lower part, with a clear band near 22% of the
        // height, so white text stays readable over any art.
        Box(
            Modifier
                .fillMaxSize()
                .background(
                    Brush.verticalGradient(
                        0f to Ink.copy(alpha = 0.55f),
                        0.22f to Color.Transparent,
                        0.4f to Ink.copy(alpha = 0.35f),
                        0.72f to Ink.copy(alpha = 0.9f),
                        1f to Ink,
                    )
                )
        )

        Column(
            Modifier
                .align(Alignment.BottomStart)
                .padding(start = 16.dp, end = 16.dp, bottom = 12.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(Modifier.size(22.dp, 1.dp).background(Gold))
                // index is zero-based, so index 0 of 5 reads "1 OF 5".
                Text(
                    "FEATURED  ·  ${index + 1} OF $total",
                    color = Gold,
                    style = TextStyle(
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Medium,
                        letterSpacing = 2.sp,
                    ),
                    modifier = Modifier.padding(start = 8.dp),
                )
            }

            Text(
                item.title,
                color = Paper,
                style = TextStyle(
                    fontFamily = FontFamily.Serif,
                    fontWeight = FontWeight.Bold,
                    fontSize = 34.sp,
                    lineHeight = 36.sp,
                ),
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.padding(top = 8.dp),
            )

            Row(
                Modifier.padding(top = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                item.displayYear?.let {
                    Text(
                        it,
                        color = Paper.copy(alpha = 0.85f),
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
                // A blank item type falls back to fallbackType before typeLabel maps it.
                TypeChip(typeLabel(item.type.ifBlank { fallbackType }))
                // At most two genres are shown. The dot is drawn only before the first one,
                // separating the genres from the type chip.
                item.genres.take(2).forEachIndexed { genreIndex, genre ->
                    if (genreIndex == 0) {
                        Box(Modifier.size(3.dp).clip(CircleShape).background(Paper.copy(alpha = 0.5f)))
                    }
                    Text(
                        genre,
                        color = Paper.copy(alpha = 0.85f),
                        style = MaterialTheme.typography.bodyMedium,
                        maxLines = 1,
                    )
                }
            }

            // A null or blank description drops the whole paragraph and its top padding.
            item.description?.takeIf { it.isNotBlank() }?.let { description ->
                Text(
                    description,
                    color = Paper.copy(alpha = 0.85f),
                    style = MaterialTheme.typography.bodyMedium,
                    maxLines = 3,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.padding(top = 10.dp),
                )
            }

            // Equal weights split the width into three same-size buttons.
            Row(
                Modifier
                    .padding(top = 18.dp)
                    .fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                HeroAction(
                    label = "Play",
                    kind = GlyphKind.Play,
                    primary = true,
                    onClick = onPlay,
                    modifier = Modifier.weight(1f),
                )
                // Label and glyph follow isSaved, and the tap only reports the toggle; the new
                // state arrives through saved on the next composition.
                HeroAction(
                    label = if (isSaved) "Listed" else "List",
                    kind = if (isSaved) GlyphKind.Check else GlyphKind.Plus,
                    onClick = onToggleSave,
                    modifier = Modifier.weight(1f),
                )
                HeroAction(
                    label = "Details",
                    kind = GlyphKind.Info,
                    onClick = onInfo,
                    modifier = Modifier.weight(1f),
                )
            }

            Row(
                Modifier
                    .padding(top = 10.dp)
                    .fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The pager takes all remaining width, pushing the rating badge to the end; the
                // badge appears only when the rating is non-null and non-blank.
                Box(Modifier.weight(1f)) { pager() }
                item.imdbRating?.takeIf { it.isNotBlank() }?.let { RatingBadge(it) }
            }
        }
    }
}

/**
 * Pill-shaped button. The primary one is filled with Vermilion, and the others are translucent
 * with a thin border.
 */
@Composable
private fun HeroAction(
    label: String,
    kind: GlyphKind,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    primary: Boolean = false,
) {
    val shape = RoundedCornerShape(14.dp)
    // One interaction source feeds both pressScale and clickable, so the scale reacts to the same
    // presses. indication = null leaves the scale as the only press feedback.
    val interaction = remember { MutableInteractionSource() }
    Row(
        modifier
            .pressScale(interaction, 0.96f)
            .height(50.dp)
            .clip(shape)
            .background(if (primary) Vermilion else Ink.copy(alpha = 0.5f), shape)
            .then(if (primary) Modifier else Modifier.border(1.dp, Paper.copy(alpha = 0.28f), shape))
            .semantics { role = Role.Button }
            .clickable(interactionSource = interaction, indication = null, onClick = onClick),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The glyph and the label share one tint chosen by primary.
        val iconTint = if (primary) OnAccent else Paper
        Glyph(kind, tint = iconTint, size = 20.dp)
        Text(
            label,
            color = iconTint,
            style = MaterialTheme.typography.labelLarge.copy(
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold,
            ),
            modifier = Modifier.padding(start = 6.dp),
            maxLines = 1,
        )
    }
}

/**
 * Outlined chip that shows the label upper-cased.
 */
@Composable
private fun TypeChip(label: String) {
    val shape = RoundedCornerShape(8.dp)
    Text(
        label.uppercase(),
        color = Paper,
        style = TextStyle(
            fontSize = 11.sp,
            fontWeight = FontWeight.SemiBold,
            letterSpacing = 1.sp,
        ),
        modifier = Modifier
            .border(1.dp, Paper.copy(alpha = 0.4f), shape)
            .padding(horizontal = 8.dp, vertical = 3.dp),
    )
}

/**
 * Shows the rating string as given, with a star, inside a gold outline.
 */
@Composable
private fun RatingBadge(rating: String) {
    val shape = RoundedCornerShape(10.dp)
    Row(
        Modifier
            .clip(shape)
            .background(Ink.copy(alpha = 0.5f), shape)
            .border(1.dp, Gold, shape)
            .padding(horizontal = 12.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Glyph(GlyphKind.Star, tint = Gold, size = 14.dp)
        Text(
            rating,
            color = Gold,
            style = MaterialTheme.typography.labelLarge.copy(fontWeight = FontWeight.Bold),
            modifier = Modifier.padding(start = 5.dp),
        )
    }
}

/** Moves the hero to [index], wrapping around the ends of [items]. */
internal fun go(items: List<MetaPreview>, indexState: MutableIntState, index: Int) {
    // Kotlin's % keeps the sign of the dividend, so adding size before the second % maps negatives
    // into range. For 4 items, -1 gives -1, then 3, then 3, and 4 gives 0. An empty list divides
    // by zero.
    indexState.intValue = ((index % items.size) + items.size) % items.size
}

/** Pause control plus manual page dots; every touch target is 48dp square. */
@Composable
internal fun HeroDots(
    index: Int,
    count: Int,
    paused: Boolean,
    onToggle: () -> Unit,
    onSelect: (Int) -> Unit,
) {
    // The pause button sits first, followed by one dot per item.
    Row(
        Modifier,
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        // The 48dp clickable circle surrounds a 34dp visible disc, so the hit area is larger than
        // what is drawn.
        Box(
            Modifier
                .size(48.dp)
                .clip(CircleShape)
                .semantics {
                    // The description names what a tap will do next, not the current state.
                    contentDescription = if (paused) "Resume rotation" else "Pause rotation"
                    role = Role.Button
                }
                .clickable(onClick = onToggle),
            contentAlignment = Alignment.Center,
        ) {
            Box(
                Modifier
                    .size(34.dp)
                    .clip(CircleShape)
                    .background(Ink.copy(alpha = 0.5f))
                    .border(1.dp, Paper.copy(alpha = 0.28f), CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                // Shows Play while paused and Pause while rotating, matching the description
                // above.
                GlyphWord(if (paused) GlyphKind.Play else GlyphKind.Pause, if (paused) "Play" else "Pause", Paper, 10.dp, 8.sp)
            }
        }
        Row(
            Modifier.padding(start = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            // Each dot gets its own 48dp target. RoundedCornerShape(50) is a percentage, so the
            // active dot's 22dp bar has fully round ends.
            repeat(count) { dotIndex ->
                val active = dotIndex == index
                Box(
                    Modifier
                        .height(48.dp)
                        .width(48.dp)
                        .semantics {
                            contentDescription = "Show featured title ${dotIndex + 1} of $count"
                            role = Role.Button
                        }
                        .clickable { onSelect(dotIndex) },
                    contentAlignment = Alignment.Center,
                ) {
                    Box(
                        Modifier
                            .height(6.dp)
                            .width(if (active) 22.dp else 6.dp)
                            .clip(RoundedCornerShape(50))
                            .background(if (active) Vermilion else Paper.copy(alpha = 0.35f)),
                    )
                }
            }
        }
    }
}

/**
 * Maps known type keys to display words; any other type just gets its first character upper-cased,
 * e.g. "anime" becomes "Anime". Only an empty string becomes "Title", and a blank but non-empty
 * one passes through unchanged.
 */
internal fun typeLabel(type: String): String = when (type) {
    "movie" -> "Movie"
    "series" -> "Series"
    "tv" -> "TV"
    "channel" -> "Channel"
    else -> type.replaceFirstChar { it.uppercase() }.ifEmpty { "Title" }
}
