/*
 * Wraps a playEpisode call on the view model for a given episode.
 */
package com.lorverix.app.ui.details

import com.lorverix.app.domain.EpisodeState

private class PlayEpisodeAction(
    private val vm: DetailsViewModel,
    private val e: EpisodeState,
) : () -> Unit {
    override fun invoke() {
        vm.playEpisode(e)
    }
}
