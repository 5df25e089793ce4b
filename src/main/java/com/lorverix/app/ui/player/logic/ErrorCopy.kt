package com.lorverix.app.ui.player.logic

/** Full wording for the expanded error panel. */
data class ErrorCopy(
    val title: String,
    val what: String,
    val why: String,
    val next: String,
    val primary: ErrorAction,
)
