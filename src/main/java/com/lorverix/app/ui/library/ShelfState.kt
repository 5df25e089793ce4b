/*
 * Holds library list state; the defaults describe an unloaded, empty list.
 */
package com.lorverix.app.ui.library

data class ShelfState(
    val loaded: Boolean = false,
    val totalCount: Int = 0,
    val entries: List<ShelfEntry> = emptyList(),
)
