package com.lorverix.app.ui.player

/**
 * Player screen phases, visible only within this module.
 */
internal enum class UiPhase { LOADING, READY, RECONNECTING, ERROR }
