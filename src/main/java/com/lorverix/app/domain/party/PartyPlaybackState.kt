package com.lorverix.app.domain.party

/**
 * Immutable snapshot of shared playback.
 */
data class PartyPlaybackState(
    val mediaId: String,
    val episodeId: String?,
    val positionMs: Long,
    val playing: Boolean,
    val updatedAt: Long? = null,
    val hostName: String? = null,
)
