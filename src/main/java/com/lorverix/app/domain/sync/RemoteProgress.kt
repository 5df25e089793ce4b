package com.lorverix.app.domain.sync

/** Playback progress as it exists on the sync server. */
public data class RemoteProgress(
    val mediaId: String,
    val episodeId: String?,
    val positionMs: Long,
    val durationMs: Long,
    val watched: Boolean,
    val dismissed: Boolean,
    val updatedAt: Long,
)
