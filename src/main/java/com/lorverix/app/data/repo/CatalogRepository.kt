package com.lorverix.app.data.repo

import com.lorverix.app.domain.model.CatalogEntry
import com.lorverix.app.domain.model.CatalogPref
import com.lorverix.app.domain.model.Source
import com.lorverix.app.domain.model.getUsableCatalogs
import com.lorverix.app.domain.model.isAdult
import com.lorverix.app.domain.model.isHomeEligible

fun catalogEntries(
    srcs: List<Source>,
    prefs: List<CatalogPref>,
    hideAdult: Boolean,
    browse: Boolean,
): List<CatalogEntry> {
    // Keyed by source, type and catalog id; with duplicate prefs the last one wins.
    val prefByCatalog = prefs.associateBy { Triple(it.sourceId, it.type, it.catalogId) }
    return buildList {
        srcs.forEach { s ->
            if (hideAdult && s.manifest.isAdult()) return@forEach
            s.manifest.getUsableCatalogs().forEach { catalogDefinition ->
                val defaultVisible = catalogDefinition.isHomeEligible()
                val visible = if (browse) {
                    (prefByCatalog[Triple(s.id, catalogDefinition.type, catalogDefinition.id)]?.showInBrowse ?: true) && defaultVisible
                } else defaultVisible
                if (visible) add(CatalogEntry(s, catalogDefinition))
            }
        }
    }
}
