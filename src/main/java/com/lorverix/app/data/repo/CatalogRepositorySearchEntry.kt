/*
 * Runs one catalog's search request and records the result in the shared state map. Required extra
 * defaults go in first, then "search" overwrites any default with that key. On success, previews
 * are de-duplicated by id, keeping the first of each. On failure, a user message and the failure
 * kind are stored.
 */
package com.lorverix.app.data.repo

import com.lorverix.app.data.remote.AddonFailure
import com.lorverix.app.data.remote.toUserMessage
import com.lorverix.app.domain.model.CatalogEntry
import com.lorverix.app.domain.model.MetaPreview
import com.lorverix.app.domain.model.requiredExtraDefaults
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal suspend fun loadSearchEntry(
    entry: CatalogEntry,
    q: String,
    repository: CatalogRepository,
    force: Boolean,
    mutex: Mutex,
    states: LinkedHashMap<String, RowState>,
    scope: ProducerScope<SearchResults>,
    entries: List<CatalogEntry>,
) {
    val extra =
        buildMap {
            entry.catalog.requiredExtraDefaults(setOf("search"))?.let { putAll(it) }
            put("search", q)
        }
    val result = repository.client.catalog(
        entry.source.baseUrl,
        entry.catalog.type,
        entry.catalog.id,
        extra,
        force,
    )
    val next =
        result.fold(
            onSuccess = { RowState.Loaded(it.metas.distinctBy(MetaPreview::id)) },
            onFailure = { RowState.Failed(it.toUserMessage(), (it as? AddonFailure)?.kind) },
        )
    // The mutex orders writes from concurrent searches, and publish gets the full entries list so
    // its output keeps catalog order.
    mutex.withLock {
        states[entry.key] = next
        publish(scope, entries, states)
    }
}
