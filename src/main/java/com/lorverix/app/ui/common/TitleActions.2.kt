package com.lorverix.app.ui.common

import android.widget.Toast
import androidx.compose.foundation.layout.Box
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.intl.LocaleList
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.lorverix.app.domain.CjkText
import com.lorverix.app.domain.model.MetaPreview

/** Poster with a long-press menu to open, save, or mark the title watched. */
@Composable
fun ActionPoster(
    m: MetaPreview,
    type: String,
    saved: Boolean,
    watched: Boolean,
    onToggleSave: () -> Unit,
    onToggleWatched: (() -> Unit)?,
    onOpen: () -> Unit,
    modifier: Modifier = Modifier,
    width: Dp = 118.dp,
    highlighted: Boolean = false,
) {
    // Kept with remember, not rememberSaveable, so an open menu closes after a configuration
    // change.
    var menuExpanded by remember { mutableStateOf(false) }
    val feedback = LocalHapticFeedback.current
    // A null onToggleWatched hides the mark action from both the accessibility actions and the
    // long-press menu, so the two always offer the same choices.
    val canMark = onToggleWatched != null
    Box(
        modifier
            // Expose the save and mark actions as accessibility custom actions.
            .semantics {
                // Rebuilt on each recomposition, so the labels follow the current saved and
                // watched state.
                customActions =
                    buildList {
                        add(
                            CustomAccessibilityAction(
                                if (saved) "Remove from shelf" else "Add to shelf",
                            ) {
                                onToggleSave()
                                // Returning true reports the action as handled.
                                true
                            },
                        )
                        if (canMark) {
                            add(
                                CustomAccessibilityAction(
                                    if (watched) "Mark unwatched" else "Mark watched",
                                ) {
                                    // Safe call because the lambda captures the nullable
                                    // parameter; canMark already ruled out null here.
                                    onToggleWatched
                                        ?.invoke()
                                    true
                                },
                            )
                        }
                    }
            },
        contentAlignment = Alignment.TopStart,
    ) {
        PosterCard(
            title = m.title,
            posterUrl = m.poster,
            width = width,
            year = m.displayYear,
            onClick = onOpen,
            onLongClick = {
                feedback.performHapticFeedback(HapticFeedbackType.LongPress)
                menuExpanded = true
            },
            watched = watched,
            selected = saved,
            onToggleSelected = onToggleSave,
            highlighted = highlighted,
        )
        DropdownMenu(expanded = menuExpanded, onDismissRequest = { menuExpanded = false }) {
            DropdownMenuItem(
                text = { Text("Open") },
                onClick = {
                    menuExpanded = false
                    onOpen()
                },
            )
            DropdownMenuItem(
                text = { Text(if (saved) "✓ Saved" else "Save") },
                onClick = {
                    menuExpanded = false
                    onToggleSave()
                },
            )
            if (canMark) {
                DropdownMenuItem(
                    text = { Text(if (watched) "✓ Mark unwatched" else "Mark watched") },
                    onClick = {
                        menuExpanded = false
                        onToggleWatched?.invoke()
                    },
                )
            }
        }
    }
}

/** Uses a serif face and the detected locale for CJK titles. */
fun TextStyle.forTitle(text: String): TextStyle {
    // Text without a detected CJK locale keeps the receiver style unchanged.
    val tag = CjkText.localeTag(text) ?: return this
    return copy(fontFamily = FontFamily.Serif, localeList = LocaleList(tag))
}

@Composable
fun PosterActionToast(actions: TitleActions) {
    // Collection pauses while the lifecycle is below STARTED, so no toast is raised in the
    // background.
    val message by actions.message.collectAsStateWithLifecycle()
    val ctx = LocalContext.current
    // Reruns only when message changes; a null message shows nothing.
    LaunchedEffect(message) {
        message?.let {
            Toast.makeText(ctx, it, Toast.LENGTH_SHORT).show()
            // The message is cleared after the toast is shown.
            actions.clearMessage()
        }
    }
}
