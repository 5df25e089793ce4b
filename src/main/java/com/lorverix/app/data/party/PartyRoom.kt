package com.lorverix.app.data.party

import com.lorverix.app.domain.party.PartyPlaybackState

/** A live room as the server returns it: the code, shared state, revision, and member count. */
data class PartyRoom(val code: String, val rev: Long, val state: PartyPlaybackState, val members: Int)
