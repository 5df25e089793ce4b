/*
 * Launches one child coroutine per entry in the receiver scope, so all searches run at once and
 * each publishes when it finishes. The function returns without waiting, and the receiver scope
 * owns their cancellation.
 */
package com.lorverix.app.data.repo

import com.lorverix.app.domain.model.CatalogEntry
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex

internal fun CoroutineScope.launchSearchEntries(
    entries: List<CatalogEntry>,
    q: String,
    repository: CatalogRepository,
    force: Boolean,
    mutex: Mutex,
    states: LinkedHashMap<String, RowState>,
    scope: ProducerScope<SearchResults>,
) {
    entries.forEach { entry ->
        launch {
            loadSearchEntry(entry, q, repository, force, mutex, states, scope, entries)
        }
    }
}
