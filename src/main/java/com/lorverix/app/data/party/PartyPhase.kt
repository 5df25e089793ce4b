package com.lorverix.app.data.party

/** The local party's lifecycle. */
enum class PartyPhase { IDLE, STARTING, JOINING, ACTIVE }
