package com.lorverix.app.data.repo

import com.lorverix.app.data.settings.AppSettings
import com.lorverix.app.domain.Ux
import com.lorverix.app.domain.model.CatalogEntry
import com.lorverix.app.domain.model.Source

/**
 * All home entries of the given sources, ordered by the saved
 * `AppSettings.homeOrder` via [Ux.orderRows]. Hidden catalogs are not
 * filtered out here.
 */
internal suspend fun CatalogRepository.allHomeEntries(
    sources: List<Source>,
    settings: AppSettings,
): List<CatalogEntry> {
    // Hidden catalogs are not filtered here, so callers that display rows apply visibleEntries
    // themselves.
    val entries = catalogEntries(
        sources,
        emptyList(),
        settings.hideAdultCatalogs,
        false,
    )
    // Entries are matched to the saved homeOrder by their webKey.
    return Ux.orderRows(entries, settings.homeOrder) { it.webKey }
}
