package com.lorverix.app.ui.library

import com.lorverix.app.domain.ShelfStatus
import com.lorverix.app.domain.model.LibraryItem

/** One library row, enriched with its lifecycle [status]. */
data class ShelfEntry(
    val item: LibraryItem,
    val progress: Float?,
    val watched: Boolean,
    /** Defaults to Planned. */
    val status: ShelfStatus = ShelfStatus.Planned,
)
