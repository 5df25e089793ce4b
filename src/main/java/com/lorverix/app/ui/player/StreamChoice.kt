/*
 * Holds one selectable stream's display text, badges, resolution height, byte size and optional
 * URL.
 */
package com.lorverix.app.ui.player

data class StreamChoice(
    val key: String,
    val title: String,
    val source: String,
    val badges: List<String>,
    val detail: String?,
    val playable: Boolean,
    val resolutionHeight: Int,
    val sizeBytes: Long,
    val url: String?,
)
