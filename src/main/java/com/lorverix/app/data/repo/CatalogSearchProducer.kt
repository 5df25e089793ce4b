/*
 * Runs one search across the search-capable catalogs and streams its progress. produce trims the
 * query and, for a blank one, sends a single empty result and stops. Otherwise it marks every
 * catalog Loading, publishes that snapshot under stateLock, and hands the entries, lock and states
 * map to launchSearchEntries. publish turns the shared states map into SearchResults, counting the
 * Loading entries as pending.
 */
package com.lorverix.app.data.repo

import com.lorverix.app.domain.model.CatalogEntry
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal class CatalogSearchProducer(
    private val query: String,
    private val repository: CatalogRepository,
    private val type: String?,
    private val force: Boolean,
) {
    suspend fun produce(scope: ProducerScope<SearchResults>) {
        val normalized = query.trim()
        if (normalized.isEmpty()) {
            scope.send(SearchResults(emptyList(), 0, 0))
            return
        }

        val entries = repository.searchEntries(type)
        val states = LinkedHashMap<String, RowState>().apply {
            entries.forEach { put(it.key, RowState.Loading) }
        }
        val stateLock = Mutex()
        // Initial snapshot: every group is still loading.
        stateLock.withLock {
            publish(scope, entries, states)
        }
        // coroutineScope keeps produce suspended until every coroutine launched inside it has
        // finished.
        coroutineScope { launchSearchEntries(entries, normalized, repository, force, stateLock, states, scope) }
    }
}

internal suspend fun publish(
    scope: ProducerScope<SearchResults>,
    entries: List<CatalogEntry>,
    states: Map<String, RowState>,
) {
    // With 3 groups, after the first finishes: pending 2, totalCatalogs 3.
    scope.send(
        SearchResults(
            groups = entries.map { entry -> SearchGroup(entry, states.getValue(entry.key)) },
            pending = states.values.count { it is RowState.Loading },
            totalCatalogs = entries.size,
        )
    )
}
