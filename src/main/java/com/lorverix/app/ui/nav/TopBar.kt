/*
 * Draws the app's top bar in Compose: a brand row, three icon buttons and an account avatar, over
 * a background that blends from a gradient to a near-opaque ink fill as `scrolled` changes.
 * LorverixTopBar animates a single float, `solid`, and feeds it to two stacked background layers
 * with complementary alpha before laying out the row. BarIcon and Avatar each remember a
 * MutableInteractionSource and hand it to both `clickable` and `pressScale`, so one set of touch
 * interactions drives the press effect. Avatar derives its spoken label and its corner sync mark
 * from the same AccountState, checking status in a fixed priority order.
 */
package com.lorverix.app.ui.nav

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.lorverix.app.R
import com.lorverix.app.data.sync.AccountState
import com.lorverix.app.data.sync.SyncStatus
import com.lorverix.app.ui.common.GlyphWord
import com.lorverix.app.ui.common.GlyphKind
import com.lorverix.app.ui.common.motionMs
import com.lorverix.app.ui.common.pressScale
import com.lorverix.app.ui.theme.Gold as gold
import com.lorverix.app.ui.theme.Ink as ink
import com.lorverix.app.ui.theme.OnAccent as onAccent
import com.lorverix.app.ui.theme.Paper as paper
import com.lorverix.app.ui.theme.Vermilion as vermilion

/**
 * Floating top bar — transparent at rest, solidifying (ink at 94%) once scrolled. Brand, a
 * cluster of icon buttons and an account avatar; each icon scales when pressed.
 *
 * @param newThisWeek the count badging the calendar glyph (0 = no badge).
 */
@Composable
fun LorverixTopBar(
    scrolled: Boolean,
    account: AccountState,
    newThisWeek: Int = 0,
    onSearch: () -> Unit,
    onCalendar: () -> Unit,
    onSettings: () -> Unit,
    onAccount: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // `solid` animates toward 1 when scrolled and toward 0 otherwise, over motionMs(200); if
    // `scrolled` flips mid-animation, animateFloatAsState retargets from the current value, so the
    // background never jumps.
    val solid by
        animateFloatAsState(
            if (scrolled) 1f else 0f,
            tween(motionMs(200)),
            label = "solid",
        )
    // The background layers use matchParentSize, so they take the Row's measured size, status-bar
    // inset included, without changing it.
    Box(modifier.fillMaxWidth()) {
        // Transparent → solid blend.
        Box(
            Modifier.matchParentSize().alpha(1f - solid)
                .background(Brush.verticalGradient(listOf(ink.copy(alpha = .72f), Color.Transparent)))
        )
        // The two layers' alphas always sum to 1; at solid = 0.25 the gradient draws at 75% and
        // this 94% ink fill at 25%.
        Box(Modifier.matchParentSize().alpha(solid).background(ink.copy(alpha = .94f)))

        // statusBarsPadding comes before height, so TopBarHeight is the content height below the
        // inset and the total height is inset plus TopBarHeight.
        Row(
            Modifier.statusBarsPadding().height(TopBarHeight).padding(horizontal = 16.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            LogoMark()
            Text(
                "Lorverix",
                Modifier.padding(start = 10.dp),
                color = paper,
                style =
                    TextStyle(
                        fontFamily = FontFamily.Serif,
                        fontWeight = FontWeight.Bold,
                        fontSize = 21.sp,
                    ),
            )
            // The weighted Spacer takes all leftover width and pushes the icon cluster and avatar
            // to the end edge.
            Spacer(Modifier.weight(1f))
            // Grouped icon cluster.
            BarIcon(GlyphKind.Search, "Search", onSearch)
            // The count goes into the label so screen readers hear it: newThisWeek = 3 gives
            // "Calendar, 3 new this week", while the raw count drives the visual badge.
            BarIcon(
                GlyphKind.Calendar,
                if (newThisWeek > 0) "Calendar, $newThisWeek new this week" else "Calendar",
                onCalendar,
                newThisWeek,
            )
            BarIcon(GlyphKind.Gear, "Settings", onSettings)
            Spacer(Modifier.width(2.dp))
            Avatar(account, onAccount)
        }
    }
}

/** The Lorverix logo mark. */
@Composable
fun LogoMark(modifier: Modifier = Modifier) {
    // Decorative, because the "Lorverix" text next to it already names the brand.
    Image(
        painter = painterResource(R.drawable.ic_logo),
        contentDescription = null,
        modifier = modifier.size(32.dp),
    )
}

/**
 * Builds a 48dp clickable square with no ripple (indication is null); the only visual press
 * feedback is pressScale on the inner 42dp circle. The outer box carries the label and the Button
 * role for accessibility.
 */
@Composable
private fun BarIcon(
    kind: GlyphKind,
    label: String,
    onClick: () -> Unit,
    badge: Int = 0,
) {
    // Remembering the source keeps one instance across recompositions, so clickable and pressScale
    // keep observing the same press.
    val interaction = remember { MutableInteractionSource() }
    Box(
        Modifier
            .size(48.dp) // 48dp touch floor
            .clickable(interaction, null, onClick = onClick)
            .semantics { contentDescription = label; role = Role.Button },
        contentAlignment = Alignment.Center,
    ) {
        // Translucent ink-tint circle.
        Box(
            Modifier.pressScale(interaction).size(42.dp)
                .clip(CircleShape).background(ink.copy(alpha = .28f)),
            contentAlignment = Alignment.Center,
        ) {
            // substringBefore(",") drops the count suffix from the visible word, so "Calendar, 3
            // new this week" shows "Calendar"; labels without a comma pass through whole.
            GlyphWord(kind, label.substringBefore(","), paper, 14.dp, 8.sp)
        }
        // Zero or negative counts draw no bubble. The inner `label` shadows the parameter only
        // inside this block, and semantics keep using the full label. A count of 12 shows "9+" and
        // a count of 7 shows "7".
        if (badge > 0) {
            // Count bubble: vermilion with an ink bezel, capped at "9+".
            val label = if (badge > 9) "9+" else "$badge"
            // The 16dp minimums make a circle for one digit, and the horizontal padding lets "9+"
            // widen it into a pill-shaped clip. The bubble sits in the top-end corner of the 48dp
            // touch box.
            Box(
                Modifier.align(Alignment.TopEnd).padding(end = 1.dp, top = 3.dp)
                    .heightIn(min = 16.dp).widthIn(min = 16.dp)
                    .clip(CircleShape).background(vermilion)
                    .border(1.5.dp, ink, CircleShape)
                    .padding(horizontal = 3.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    label,
                    color = onAccent,
                    style = TextStyle(fontSize = 10.sp, fontWeight = FontWeight.Bold),
                )
            }
        }
    }
}

/**
 * Uses the same 48dp touch-floor pattern as BarIcon. Signed-out users get a sign-in prompt;
 * signed-in users get an initial plus a sync-state mark.
 */
@Composable
private fun Avatar(account: AccountState, onClick: () -> Unit) {
    val interaction = remember { MutableInteractionSource() }
    // Rounded square rather than a circle.
    val avatarShape = RoundedCornerShape(11.dp)

    // Spell the cloud state into the announcement so a screen reader gets the dot too.
    val syncNote =
        when {
            // Branch order sets priority: Failed beats Syncing, and `pending` is reported only
            // when the status is neither. So a Done status with pending changes reads "changes
            // waiting to sync", not "synced".
            !account.signedIn -> ""
            account.status is SyncStatus.Failed -> ", sync failed"
            account.status == SyncStatus.Syncing -> ", syncing"
            account.pending -> ", changes waiting to sync"
            account.status is SyncStatus.Done -> ", synced"
            else -> ""
        }
    // A signed-in account with a Failed status is announced as "Account " plus the username plus
    // ", sync failed"; a signed-out account is announced only as "Sign in".
    val who =
        if (account.signedIn) "Account ${account.username}$syncNote"
        else "Sign in"
    Box(
        Modifier.size(48.dp) // 48dp touch floor; the 36dp pill sits centered on it
            .clickable(interaction, null, onClick = onClick)
            .semantics { contentDescription = who; role = Role.Button },
        contentAlignment = Alignment.Center,
    ) {
        Box(
            Modifier.pressScale(interaction).size(36.dp).clip(avatarShape)
                .then(
                    if (account.signedIn) {
                        // Signed-in users get a solid vermilion pill; signed-out users get a
                        // translucent ink fill with a 70% vermilion outline.
                        Modifier.background(vermilion, avatarShape)
                    } else {
                        Modifier.background(ink.copy(alpha = .28f), avatarShape)
                            .border(1.dp, vermilion.copy(alpha = .7f), avatarShape)
                    }
                ),
            contentAlignment = Alignment.Center,
        ) {
            if (account.signedIn) {
                // orEmpty guards a null username; take(1) of an empty string yields "", so the
                // pill then shows no letter instead of failing.
                Text(
                    text = account.username.orEmpty().take(1).uppercase(),
                    color = onAccent,
                    style =
                        TextStyle(
                            fontFamily = FontFamily.Serif,
                            fontWeight = FontWeight.Bold,
                            fontSize = 17.sp,
                        ),
                )
            } else {
                // Shows the Person glyph in place of an initial when no one is signed in.
                GlyphWord(GlyphKind.Person, "Sign in", paper, 12.dp, 7.sp)
            }
        }

        // Sync-state mark in the avatar's bottom-end corner.
        if (account.signedIn) {
            // Anchors the mark to the bottom-end corner of the 48dp box, inset 2dp, so it overlaps
            // the 36dp pill's corner.
            val pos = Modifier.align(Alignment.BottomEnd).padding(end = 2.dp, bottom = 2.dp)
            // A 12dp ink disc that the Syncing and pending marks draw their colored rings over.
            val marginRing = Modifier.size(12.dp).clip(CircleShape).background(ink)
            // Follows the same priority as syncNote, except that the pending mark appears only
            // alongside Done. Any other status draws no mark, though signed-in users still get a
            // spoken note for a pending state when nothing else applies.
            when {
                // Failed → a red diamond: something needs attention.
                account.status is SyncStatus.Failed ->
                    Box(
                        pos.size(14.dp).rotate(45f).clip(RoundedCornerShape(2.dp))
                            .background(Color(0xFFE5484D)).border(1.5.dp, ink, RoundedCornerShape(2.dp))
                    )
                // Syncing → an ink dot with a gold ring.
                account.status == SyncStatus.Syncing ->
                    Box(pos.then(marginRing).border(2.dp, gold, CircleShape))
                // Synced but with unsynced offline work → a green ring around a green core.
                account.status is SyncStatus.Done && account.pending ->
                    Box(
                        pos.then(marginRing)
                            .border(2.dp, Color(0xFF4CAF50), CircleShape)
                            .padding(3.dp).background(Color(0xFF4CAF50), CircleShape)
                    )
                // Synced → a solid green dot.
                account.status is SyncStatus.Done ->
                    Box(
                        pos.then(Modifier.size(12.dp).clip(CircleShape)).background(Color(0xFF4CAF50))
                            .border(1.5.dp, ink, CircleShape)
                    )
            }
        }
    }
}
