package com.lorverix.app.data.party

/** The state of Party Mode as the UI renders it. */
data class PartyUiState(
    val phase: PartyPhase = PartyPhase.IDLE,
    /** The party code; active only when set together with [PartyPhase.ACTIVE]. */
    val code: String? = null,
    /** Whether this device is the host. */
    val host: Boolean = false,
    /** Number of members in the party. */
    val members: Int = 0,
    /** Latest party revision. */
    val rev: Long = 0,
    /** Display name of the host, if known. */
    val hostName: String? = null,
    /** Non-fatal advisory. */
    val warning: String? = null,
    /** Error of the last attempt. */
    val error: String? = null,
    /** Non-terminal notice from a running session. */
    val notice: String? = null,
) {
    /**
     * Counts as active only when the phase is ACTIVE and a code is set; an ACTIVE phase with a
     * null code is not active.
     */
    val active get() = phase == PartyPhase.ACTIVE && code != null
    /**
     * True only while starting or joining, never in IDLE or ACTIVE.
     */
    val busy get() = phase == PartyPhase.STARTING || phase == PartyPhase.JOINING
}
