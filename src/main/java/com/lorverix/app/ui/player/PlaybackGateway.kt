/*
 * Contract that derives a new, possibly null, playback request from a base request, by episode or
 * by choice key, and observes StreamsSnapshot updates as a Flow.
 */
package com.lorverix.app.ui.player

import kotlinx.coroutines.flow.Flow

interface PlaybackGateway {
    suspend fun requestForEpisode(base: PlaybackRequest, episodeId: String, waitMs: Long): PlaybackRequest?
    suspend fun requestForChoice(base: PlaybackRequest, key: String, startMs: Long): PlaybackRequest?
    fun streams(request: PlaybackRequest): Flow<StreamsSnapshot>
}
