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
import com.lorverix.app.AppContainer
import com.lorverix.app.domain.CjkText
import com.lorverix.app.domain.SeriesCompletion
import com.lorverix.app.domain.WatchedIndex
import com.lorverix.app.domain.model.MetaPreview
import com.lorverix.app.domain.model.PlaybackRef
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * Title state and actions: the set of titles shown as watched and a Watched / Not-watched
 * toggle for a movie or a whole series.
 */
class TitleActions(
    val c: AppContainer,
    private val scope: CoroutineScope,
) {
    /**
     * Set of (type, id) title keys that should show as watched. A series counts as complete
     * when all its progress entries are watched and [SeriesCompletion] accepts them against the
     * cached episode count.
     */
    val watchedKeys: StateFlow<Set<String>> =
        combine(c.progress.observeAll(), c.metas.observeChanges()) { all, _ ->
            val complete = all
                .filter { !it.type.equals("movie", ignoreCase = true) }
                .groupBy { it.type to it.titleId }
                .mapNotNull { (key, eps) ->
                    if (eps.any { !it.watched }) return@mapNotNull null
                    // Cache-only read here; missing meta ⇒ not known complete yet.
                    val videos = runCatching { c.metas.cached(key.first, key.second) }
                        .getOrNull()?.videos ?: return@mapNotNull null
                    // Only videos with both a season and an episode number count as released,
                    // matching the episode filter used when toggling.
                    val released = videos.count { it.season != null && it.episode != null }
                    if (SeriesCompletion.isComplete(eps, released)) WatchedIndex.key(key.first, key.second) else null
                }.toSet()
            // Merges the complete series keys with the per-entry watched keys built from all
            // progress entries.
            WatchedIndex.watchedKeys(all, complete)
        }.stateIn(scope, SharingStarted.WhileSubscribed(5_000), emptySet())

    /** One-line result after a toggle ("Marked 8 episodes watched"). */
    val message = MutableStateFlow<String?>(null)

    /**
     * Flip the watched state for a title. For a movie this toggles the single item; for a
     * series it marks every episode with a season and episode number unwatched if the title
     * currently shows as watched, otherwise watched. Series metadata is read from cache,
     * falling back to a fetch.
     */
    fun toggleWatched(preview: MetaPreview, fallbackType: String) {
        // A blank preview type falls back to the caller's type, which then also picks the movie or
        // series branch.
        val type = preview.type.ifBlank { fallbackType }
        // Read before launching, so the direction is fixed when the toggle is called. If nothing
        // collects watchedKeys, this may still be the empty initial set, and every title then
        // counts as not watched.
        val isMarkedWatched = WatchedIndex.key(type, preview.id) in watchedKeys.value
        scope.launch {
            if (type.equals("movie", ignoreCase = true)) {
                c.progress.setWatched(PlaybackRef.movie(type, preview.id), !isMarkedWatched)
                return@launch
            }
            // Series: enumerate episodes from cache, falling back to a network fetch.
            val meta = runCatching { c.metas.cached(type, preview.id) }.getOrNull()
                ?: runCatching { c.metas.getOrFetch(type, preview.id) }.getOrNull()
            // Same filter as the released count, so toggling 8 numbered episodes gives "Marked 8
            // episodes watched".
            val episodes = meta?.videos?.filter { it.season != null && it.episode != null }.orEmpty()
            if (episodes.isEmpty()) {
                message.value = "Could not load the episode list for this series. Open it once, then try again."
                return@launch
            }
            for (ep in episodes) {
                // The non-null assertions hold because of the filter above.
                c.progress.setWatched(
                    PlaybackRef.episode(type, preview.id, ep.id, ep.season!!, ep.episode!!),
                    !isMarkedWatched,
                )
            }
            message.value = if (isMarkedWatched) "Marked ${episodes.size} episodes unwatched"
            else "Marked ${episodes.size} episodes watched"
        }
    }

    fun clearMessage() { message.value = null }
}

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
    fillWidth: Boolean = false,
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
            cover = m.poster,
            width = width,
            meta = m.displayYear,
            onClick = onOpen,
            onLongClick = {
                feedback.performHapticFeedback(HapticFeedbackType.LongPress)
                menuExpanded = true
            },
            seen = watched,
            saved = saved,
            onToggle = onToggleSave,
            fill = fillWidth,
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
