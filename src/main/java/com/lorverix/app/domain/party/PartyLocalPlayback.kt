package com.lorverix.app.domain.party

/**
 * Snapshot of this device's playback at the moment a push decision is made.
 *
 * `mediaId`/`episodeId` identify WHICH title is loaded; [PartyLogic.sameTitle] uses
 * them to tell whether the host's position applies to us.
 *
 * Immutable and value-equal; [PartyLogic.pushWorthwhile] compares it with the
 * snapshot that was last pushed.
 */
data class PartyLocalPlayback(
    val positionMs: Long,
    val playing: Boolean,
    val mediaId: String? = null,
    val episodeId: String? = null,
)
