/*
 * Exposes the source list and the catalog preferences as flows that callers collect.
 */
package com.lorverix.app.data.repo

import com.lorverix.app.domain.model.CatalogPref
import com.lorverix.app.domain.model.Source
import kotlinx.coroutines.flow.Flow

/** Source/catalog settings seam. */
interface SourceProvider {
    val sources: Flow<List<Source>>
    val catalogPrefs: Flow<List<CatalogPref>>
}
