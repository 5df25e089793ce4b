/*
 * Holds the detail screen's state as one immutable value. The three getters derive the meta,
 * series mode and visible episode list from that state on every read.
 */
package com.lorverix.app.ui.details

import com.lorverix.app.data.repo.MetaLoad
import com.lorverix.app.data.settings.AppSettings
import com.lorverix.app.domain.EpisodeState
import com.lorverix.app.domain.PlayTarget
import com.lorverix.app.domain.model.ProgressEntry

/** All detail-screen state. */
data class DetailsUi(
    val load: MetaLoad? = null,
    val inLibrary: Boolean = false,
    val states: List<EpisodeState> = emptyList(),
    val seasons: List<Int> = emptyList(),
    val season: Int? = null,
    val playTarget: PlayTarget? = null,
    val movieProgress: ProgressEntry? = null,
    val settings: AppSettings = AppSettings(),
) {
    val meta get() = load?.meta
    /**
     * An empty state list is what marks the title as a movie.
     */
    val isSeries get() = states.isNotEmpty()
    /**
     * Re-filtered against the selected season on each access.
     */
    val episodes get() = states.filter { it.season == season }
}
