/*
 * Builds history screen state by combining all progress entries with the library, keeping visible
 * entries, resolving their titles and grouping them into days relative to today. A new emission
 * from either source restarts the transform and drops any unfinished lookup. Writes go to the
 * progress store, whose change then flows back into ui.
 */
package com.lorverix.app.ui.history

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.lorverix.app.AppContainer
import com.lorverix.app.domain.HistoryItem
import com.lorverix.app.domain.HistoryLogic
import com.lorverix.app.domain.SystemClock
import com.lorverix.app.domain.model.PlaybackRef
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.transformLatest
import kotlinx.coroutines.launch

class HistoryViewModel(private val c: AppContainer) : ViewModel() {

    /**
     * Starts as an unloaded HistoryUi and keeps upstream collection alive five seconds after the
     * last subscriber leaves.
     */
    val ui: StateFlow<HistoryUi> = combine(c.progress.observeAll(), c.library.observeAll()) { progress, library ->
        progress to library
    }.transformLatest { (progress, library) ->
        val entries = progress.filter { HistoryLogic.isVisible(it) }
        val titles = c.titleLookup(entries)
        val libraryIndex = library.associateBy { it.type to it.id }
        val days = HistoryLogic.group(entries, SystemClock.todayEpochDay()) { e ->
            val title = titles[e.type to e.titleId]
            val libraryTitle = libraryIndex[e.type to e.titleId]
            val poster = title?.poster ?: libraryTitle?.poster
            // The name falls back from a non-blank looked-up name to the library name, then to the
            // raw title id.
            val name = title?.name?.takeIf { it.isNotBlank() } ?: libraryTitle?.name ?: e.titleId
            // Episodes get a subtitle such as "S2 E5 · Pilot", with the title part only when a
            // matching video is found.
            val subtitle = if (e.isEpisode) {
                val episodeTitle = title?.videos?.firstOrNull { it.id == e.videoId }?.displayTitle
                "S${e.season} E${e.episode}" + if (episodeTitle != null) " · $episodeTitle" else ""
            } else null
            Triple(name, subtitle, poster)
        }
        emit(HistoryUi(true, days))
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), HistoryUi())

    fun setWatched(item: HistoryItem, watched: Boolean) {
        val e = item.entry
        viewModelScope.launch {
            c.progress.setWatched(
                PlaybackRef(e.type, e.titleId, e.videoId, e.season, e.episode),
                watched,
            )
        }
    }

    /**
     * Removal is done by marking the entry unwatched.
     */
    fun remove(item: HistoryItem) = setWatched(item, false)
}
