/*
 * Shared Compose building blocks for the app's screens: a composition local that passes the
 * AppContainer down the tree, a walk from a Context up to its hosting activity, and themed titles,
 * poster cards, buttons, chips, badges, and loading, error and empty states. PosterCard is the
 * main composite. It layers ArtImage, an optional Selected/Seen tag, ProgressBar and QuickSave
 * inside a clipped 2:3 frame, then puts the title and meta text below it. The buttons share one
 * pattern: a 48dp minimum height, a button role in semantics, and a clickable placed before the
 * inner padding so the padded area is part of the hit target. The only state kept here is
 * remembered interaction sources, which tie press scaling to the same presses the click handlers
 * see.
 */
package com.lorverix.app.ui.common

import android.content.Context
import android.content.ContextWrapper
import androidx.activity.ComponentActivity
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import coil3.request.ImageRequest
import coil3.request.crossfade
import com.lorverix.app.AppContainer
import com.lorverix.app.ui.InkCircle
import com.lorverix.app.ui.theme.Gold as gold
import com.lorverix.app.ui.theme.GoldHairline as goldHairline
import com.lorverix.app.ui.theme.Ink as ink
import com.lorverix.app.ui.theme.InkSurface as inkSurface
import com.lorverix.app.ui.theme.OnAccent as onAccent
import com.lorverix.app.ui.theme.Paper as paper
import com.lorverix.app.ui.theme.PaperMuted as paperMuted
import com.lorverix.app.ui.theme.Vermilion as vermilion

// 提供 DI 容器的 CompositionLocal；未提供时访问会报错。
val LocalContainer = compositionLocalOf<AppContainer> { error("AppContainer not provided") }

// 统一的海报圆角。
val PosterShape = RoundedCornerShape(8.dp)

// 从 [Context] 向上找到挂载它的 [ComponentActivity]。
fun Context.findActivity(): ComponentActivity? {
    // Each step unwraps one ContextWrapper through baseContext and checks it for an activity. When
    // a context is reached that is not a wrapper, the loop ends and null is returned, so callers
    // must handle contexts that no activity hosts.
    var c: Context = this
    while (c is ContextWrapper) {
        if (c is ComponentActivity) return c
        c = c.baseContext
    }
    return null
}

// 页面大标题。
@Composable
fun ScreenTitle(text: String, modifier: Modifier = Modifier) {
    // The padding is chained after the caller's modifier, so anything the caller sets sits outside
    // the 20dp/12dp inset. heading() lets screen readers jump between titles.
    Text(
        text,
        style = MaterialTheme.typography.headlineMedium,
        color = paper,
        modifier = modifier
            .padding(horizontal = 20.dp, vertical = 12.dp)
            .semantics { heading() },
    )
}

// 区块标题：可选副标题 + 可选右侧动作。
// [label] 为标题下方的弱化说明文字。
@Composable
fun SectionHeader(
    text: String,
    modifier: Modifier = Modifier,
    label: String? = null,
    trailing: (@Composable () -> Unit)? = null,
) {
    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the text column all the width the trailing slot leaves. A long title
        // therefore ellipsizes after two lines instead of pushing the trailing action off the row.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text,
                style = MaterialTheme.typography.titleLarge.copy(fontSize = 24.sp, fontWeight = FontWeight.Bold, lineHeight = 30.sp),
                color = paper,
                modifier = Modifier.semantics { heading() },
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            // A null label draws nothing, so the header keeps only the title's height.
            if (label != null) {
                Text(
                    label,
                    style = MaterialTheme.typography.labelMedium,
                    color = paperMuted,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
        // The trailing content is measured at its own width at the end of the row, and a null slot
        // adds nothing.
        trailing?.invoke()
    }
}

// 带远程图片的封面，加载前/失败时显示标题首字。
@Composable
fun ArtImage(
    src: String?,
    label: String,
    modifier: Modifier = Modifier,
    scale: ContentScale = ContentScale.Crop,
) {
    Box(modifier = modifier.background(inkSurface), contentAlignment = Alignment.Center) {
        // 占位：取标题首字。
        val initial = label.trim().take(1).uppercase().ifEmpty { "?" }
        // The initial is drawn first so that the loaded image, filling the box on top of it,
        // covers it.
        Text(
            initial,
            style = MaterialTheme.typography.headlineSmall,
            color = gold.copy(alpha = 0.55f),
            fontFamily = FontFamily.Serif,
        )
        // A null, empty or whitespace-only src skips the request entirely, so only the initial
        // shows.
        if (!src.isNullOrBlank()) {
            // Crossfade is only set when motionMs gives a positive value, so a zero or negative
            // result swaps the image in with no fade.
            val fadeMs = motionMs(400)
            val context = LocalContext.current
            val request = ImageRequest.Builder(context)
                .data(src)
                .apply { if (fadeMs > 0) crossfade(fadeMs) }
                .build()
            // The image carries no description; the card's visible title text names the item.
            AsyncImage(
                model = request,
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = scale,
            )
        }
    }
}

// 海报卡片。
// [meta] 为标题下方的弱化说明行。
// [progress] 若为非空，在海报底部绘制进度条。
// [saved] 与 [onToggle] 均非空时，在海报右下角显示收藏开关（参阅 [QuickSave]）。
// [onToggle] 是收藏开关激活时执行的操作。
// [selected] 为 true 时右上角显示「Selected」标识，否则 [seen] 为 true 时显示「Seen」。
// [onLongClick] 若非空，响应长按（与普通 [onClick] 并存）。
// [fill] 为 true 时卡片占满可用宽度而非固定 [width]。
@Composable
fun PosterCard(
    title: String,
    cover: String?,
    modifier: Modifier = Modifier,
    width: Dp = 118.dp,
    meta: String? = null,
    progress: Float? = null,
    seen: Boolean = false,
    selected: Boolean = false,
    onLongClick: (() -> Unit)? = null,
    saved: Boolean? = null,
    onToggle: (() -> Unit)? = null,
    fill: Boolean = false,
    onClick: () -> Unit,
) {
    // The same source goes to pressScale and combinedClickable, so the 0.97 shrink follows the
    // real press. indication = null removes the default ripple, leaving the scale as the only
    // press feedback.
    val interaction = remember { MutableInteractionSource() }
    Column(
        modifier = modifier
            .then(if (fill) Modifier.fillMaxWidth() else Modifier.width(width))
            .pressScale(interaction, scale = 0.97f)
            .combinedClickable(
                interactionSource = interaction,
                indication = null,
                onClick = onClick,
                onLongClick = onLongClick,
            ),
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(2f / 3f)
                .clip(PosterShape)
                .border(0.5.dp, goldHairline, PosterShape),
        ) {
            ArtImage(src = cover, label = title, modifier = Modifier.fillMaxSize())
            // Selected wins when both flags are set: the card shows "Selected" in ink on gold,
            // never "Seen".
            if (selected || seen) {
                Text(
                    if (selected) "Selected" else "Seen",
                    style = MaterialTheme.typography.labelMedium,
                    color = if (selected) ink else onAccent,
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .padding(4.dp)
                        .background(if (selected) gold else vermilion, RoundedCornerShape(4.dp))
                        .padding(horizontal = 6.dp, vertical = 1.dp),
                )
            }
            if (progress != null) {
                // progress is passed through raw; ProgressBar does the clamping.
                ProgressBar(progress, Modifier.align(Alignment.BottomCenter).fillMaxWidth())
            }
            // Both values are required; supplying only saved or only onToggle shows no toggle.
            // Taps inside the toggle's 48dp area are taken by its own clickable rather than by the
            // card's onClick.
            if (saved != null && onToggle != null) {
                QuickSave(saved, title, onToggle, Modifier.align(Alignment.BottomEnd).padding(4.dp))
            }
        }
        // The title keeps at most two lines, so cards in a row stay close in height.
        Text(
            title,
            style = MaterialTheme.typography.labelLarge.forTitle(title),
            color = paper,
            modifier = Modifier.padding(top = 6.dp),
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
        if (meta != null) {
            Text(
                meta,
                style = MaterialTheme.typography.labelMedium,
                color = paperMuted,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

// 海报上的收藏开关。
// 已收藏为丹砂角标 + 勾；未收藏为半透明墨底 + 纸色加号。
@Composable
fun QuickSave(saved: Boolean, title: String, onToggle: () -> Unit, modifier: Modifier = Modifier) {
    // The outer 48dp circle is the touch and accessibility target, while the 32dp inner circle is
    // what the user sees.
    Box(
        modifier = modifier
            .size(48.dp) // 点击区域大于可见角标
            .clip(CircleShape)
            .semantics {
                // The title is built into the description so each card's toggle reads distinctly,
                // and the wording flips with saved to name the action a tap would take.
                contentDescription = if (saved) "Remove $title from shelf" else "Add $title to shelf"
                role = Role.Button
            }
            .clickable(onClick = onToggle),
        contentAlignment = Alignment.Center,
    ) {
        Box(
            modifier = Modifier
                .size(32.dp)
                .clip(CircleShape)
                .background(if (saved) vermilion else ink.copy(alpha = 0.72f), CircleShape)
                .border(if (saved) 0.dp else 1.dp, goldHairline, CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            GlyphWord(
                if (saved) GlyphKind.Check else GlyphKind.Plus, if (saved) "Saved" else "Save",
                if (saved) onAccent else paper, 10.dp, 7.sp,
            )
        }
    }
}

// 细丹砂色进度条，[progress] 限制在 0..1。
@Composable
fun ProgressBar(progress: Float, modifier: Modifier = Modifier) {
    Box(modifier = modifier.height(3.dp).background(ink.copy(alpha = 0.7f))) {
        // The clamped value is the filled fraction of the bar's width. For example, 0.4 fills 40%,
        // 1.5 is clamped to 1 and fills the whole width, and -0.2 is clamped to 0 and shows only
        // the dark track.
        Box(modifier = Modifier.fillMaxWidth(progress.coerceIn(0f, 1f)).height(3.dp).background(vermilion))
    }
}

// 与 [PosterCard] 形状匹配的加载占位骨架。
@Composable
fun PosterPlaceholder(width: Dp = 118.dp) {
    Column(modifier = Modifier.width(width)) {
        // The same faint highlight is used for both blocks so the poster and the text stub shimmer
        // alike.
        val shimmerLight = paper.copy(alpha = 0.07f)
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(2f / 3f)
                .clip(PosterShape)
                .background(inkSurface)
                .shimmer(base = inkSurface, highlight = shimmerLight),
        )
        // The stub is 70% of the card width; at the default 118dp that is 82.6dp, like a short
        // title line.
        Box(
            modifier = Modifier
                .padding(top = 8.dp)
                .size(width = width * 0.7f, height = 10.dp)
                .clip(RoundedCornerShape(3.dp))
                .background(inkSurface)
                .shimmer(base = inkSurface, highlight = shimmerLight),
        )
    }
}

/**
 * Fills the width but not the height, so the spinner is centred horizontally only, and the
 * optional message sits 10dp below it.
 */
@Composable
fun CenterLoading(modifier: Modifier = Modifier, message: String? = null) {
    Column(
        modifier = modifier.fillMaxWidth().padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        CircularProgressIndicator(modifier = Modifier.size(28.dp), color = gold, strokeWidth = 2.dp)
        if (message != null) {
            Text(
                message,
                style = MaterialTheme.typography.bodyMedium,
                color = paperMuted,
                modifier = Modifier.padding(top = 10.dp),
            )
        }
    }
}

// 带主题的错误卡片，可选重试。
@Composable
fun ErrorNote(message: String, modifier: Modifier = Modifier, onRetry: (() -> Unit)? = null) {
    // Padding, then border, then padding again: 20dp/6dp of margin sit outside the hairline and
    // 12dp of space sit inside it.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 20.dp, vertical = 6.dp)
            .border(0.5.dp, goldHairline, RoundedCornerShape(8.dp))
            .padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) lets the message take the width left by the Retry button and wrap within it.
        Text(message, style = MaterialTheme.typography.bodyMedium, color = paperMuted, modifier = Modifier.weight(1f))
            // Retry appears only when a callback is given, so a null onRetry leaves the note as
            // plain text.
            if (onRetry != null) InkTextButton("Retry", onClick = onRetry)
        }
}

// 纯文字按钮，默认金色。
@Composable
fun InkTextButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    color: Color = gold,
    contentDescription: String? = null,
) {
    // The 48dp minimum height keeps short labels at a usable touch size. Clipping before clickable
    // keeps the press effect inside the rounded corners.
    Box(
        modifier = modifier
            .heightIn(min = 48.dp)
            .clip(RoundedCornerShape(6.dp))
            .semantics {
                role = Role.Button
                // When a description is given, it replaces the visible text for screen readers:
                // the inner Text's own semantics are cleared below, so only this description is
                // announced.
                if (contentDescription != null) this.contentDescription = contentDescription
            }
            .clickable(onClick = onClick)
            .padding(horizontal = 10.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text,
            style = MaterialTheme.typography.labelLarge,
            color = color,
            modifier = if (contentDescription != null) Modifier.clearAndSetSemantics { } else Modifier,
        )
    }
}

// 「返回」文字按钮。
@Composable
fun BackTextButton(onClick: () -> Unit, modifier: Modifier = Modifier) {
    // The description "Back" means the arrow character in the visible label is not read aloud.
    InkTextButton(
        text = "‹ Back",
        onClick = onClick,
        modifier = modifier,
        color = paper,
        contentDescription = "Back",
    )
}

// 丹砂实心按钮；[filled] 为 false 时为描边样式。
@Composable
fun InkButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    filled: Boolean = true,
) {
    val shape = RoundedCornerShape(10.dp)
    // The branches are checked in order, so an outlined button stays transparent even when
    // disabled. Only a filled, disabled button uses the 35% vermilion.
    val bg = when {
        !filled -> Color.Transparent
        enabled -> vermilion
        else -> vermilion.copy(alpha = 0.35f)
    }
    // This source is shared by pressScale and clickable. With enabled false, clickable reports no
    // presses, so the button neither scales nor fires.
    val interaction = remember { MutableInteractionSource() }
    Box(
        modifier = modifier
            .pressScale(interaction, scale = 0.97f)
            .clip(shape)
            .background(bg, shape)
            .then(if (filled) Modifier else Modifier.border(1.dp, goldHairline, shape))
            .semantics { role = Role.Button }
            .clickable(interactionSource = interaction, indication = null, enabled = enabled, onClick = onClick)
            .heightIn(min = 48.dp)
            .padding(horizontal = 18.dp, vertical = 11.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text,
            style = MaterialTheme.typography.labelLarge,
            color = if (!enabled) paperMuted else if (filled) onAccent else paper,
            textAlign = TextAlign.Center,
        )
    }
}

// 胶囊形可选标签。
@Composable
fun InkChip(text: String, selected: Boolean, onClick: () -> Unit, modifier: Modifier = Modifier) {
    // RoundedCornerShape(50) means 50% of the size, which gives fully rounded pill ends.
    val shape = RoundedCornerShape(50)
    Text(
        text,
        style = MaterialTheme.typography.labelLarge,
        color = if (selected) onAccent else paper,
        modifier = modifier
            .heightIn(min = 40.dp)
            .clip(shape)
            .background(if (selected) vermilion else inkSurface, shape)
            .border(0.5.dp, goldHairline, shape)
            .semantics {
                role = Role.Button
                // The selected flag is exposed to accessibility services so the chip's on/off
                // state is announced along with its text.
                this.selected = selected
            }
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 9.dp),
    )
}

// 带细边框的金色文字徽章。
@Composable
fun Badge(text: String, modifier: Modifier = Modifier) {
    // The padding comes after the border, so the hairline wraps the text with a 6dp/2dp gap.
    Text(
        text,
        style = MaterialTheme.typography.labelMedium,
        color = gold,
        modifier = modifier
            .border(0.5.dp, goldHairline, RoundedCornerShape(4.dp))
            .padding(horizontal = 6.dp, vertical = 2.dp),
    )
}

// 空状态：墨圆装饰、居中标题与说明，可选操作。
@Composable
fun EmptyBlock(title: String, message: String,
    modifier: Modifier = Modifier,
    action: (@Composable () -> Unit)? = null,
) {
    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 32.dp, vertical = 48.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        // The 84dp circle is drawn at 60% opacity so it stays behind the title in visual weight.
        InkCircle(modifier = Modifier.size(84.dp).alpha(0.6f))
        Spacer(Modifier.height(20.dp))
        Text(
            title,
            style = MaterialTheme.typography.titleLarge.copy(fontSize = 24.sp, fontWeight = FontWeight.Bold),
            color = paper,
            textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(8.dp))
        Text(
            message,
            style = MaterialTheme.typography.bodyMedium,
            color = paperMuted,
            textAlign = TextAlign.Center,
            modifier = Modifier.widthIn(max = 300.dp),
        )
        // The 20dp spacer is added only together with an action, so a block with no action ends
        // directly after the message.
        if (action != null) {
            Spacer(Modifier.height(20.dp))
            action()
        }
    }
}
