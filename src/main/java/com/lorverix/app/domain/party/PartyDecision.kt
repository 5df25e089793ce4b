package com.lorverix.app.domain.party

/**
 * Outcome of one poll cycle.
 *
 * @property lastRev rev to remember for the next poll: the server rev when it is newer
 *   than the one we had, otherwise the one we had.
 * @property apply the host state to seek/resume to, or null to do nothing.
 */
data class PartyDecision(val lastRev: Long, val apply: PartyPlaybackState?)
