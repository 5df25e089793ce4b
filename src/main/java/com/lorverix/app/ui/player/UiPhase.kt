package com.lorverix.app.ui.player

/**
 * Player screen phases.
 */
enum class UiPhase { LOADING, READY, RECONNECTING, ERROR }
