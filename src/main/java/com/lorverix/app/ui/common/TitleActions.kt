package com.lorverix.app.ui.common

import com.lorverix.app.AppContainer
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
