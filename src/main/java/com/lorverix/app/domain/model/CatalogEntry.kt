package com.lorverix.app.domain.model

import com.lorverix.app.domain.Ux

/** A catalog paired with the source it belongs to. */
data class CatalogEntry(val source: Source, val catalog: ManifestCatalog) {
    /**
     * Keyed by local source id, while webKey is keyed by manifest URL.
     */
    val key: String get() = catalogKey(source.id, catalog.type, catalog.id)

    /** Catalog key derived from the source's manifest URL. */
    val webKey: String get() = Ux.webCatalogKey(source.manifestUrl, catalog.type, catalog.id)

    val title: String get() = catalog.displayName
}
