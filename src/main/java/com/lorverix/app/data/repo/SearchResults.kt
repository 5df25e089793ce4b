package com.lorverix.app.data.repo

/**
 * The result of one search. [groups] hold one entry per catalog; [pending] counts catalogs
 * that have not finished yet, and [done] is true once nothing is pending. [totalCatalogs] is
 * the number of catalogs searched.
 */
data class SearchResults(
    val groups: List<SearchGroup>,
    val pending: Int,
    val totalCatalogs: Int,
) {
    val done: Boolean get() = pending == 0
    /**
     * Only non-empty Loaded groups count, so a search can be done with no results.
     */
    val hasAnyResults: Boolean get() = groups.any { it.hasItems }
}
