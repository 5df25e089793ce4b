package com.lorverix.app.domain

import com.lorverix.app.domain.model.ProgressEntry

/**
 * One row of the history: wraps a [ProgressEntry] with the title, subtitle
 * and poster the screen needs.
 */
data class HistoryItem(
    val entry: ProgressEntry,
    val title: String,
    val subtitle: String?,
    val poster: String?,
) {
    /**
     * Row identity from type, title, season and episode. Entries sharing all four get the same
     * key.
     */
    val key: String get() = "${entry.type}|${entry.titleId}|${entry.season}|${entry.episode}"
}
