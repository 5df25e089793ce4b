/*
 * One Home row: a catalog entry with its load state, keyed by the entry's key.
 */
package com.lorverix.app.data.repo

import com.lorverix.app.domain.model.CatalogEntry

data class HomeRow(
    val entry: CatalogEntry,
    val state: RowState,
    val refreshing: Boolean = false,
) {
    val key: String get() = entry.key
}
