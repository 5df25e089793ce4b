package com.lorverix.app.data.repo

import com.lorverix.app.domain.model.CatalogEntry

/** One catalog's slice of search results. */
data class SearchGroup(val entry: CatalogEntry, val state: RowState) {
    /**
     * Loading, Failed, and an empty Loaded list all count as having no items.
     */
    val hasItems: Boolean get() = (state as? RowState.Loaded)?.items?.isNotEmpty() == true
}
