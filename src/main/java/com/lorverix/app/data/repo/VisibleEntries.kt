/*
 * Drops entries hidden by webKey; keys that are absent or mapped to false stay visible.
 */
package com.lorverix.app.data.repo

import com.lorverix.app.domain.model.CatalogEntry

internal fun List<CatalogEntry>.visibleEntries(hiddenCatalogs: Map<String, Boolean>): List<CatalogEntry> =
    filterNot { hiddenCatalogs[it.webKey] == true }
