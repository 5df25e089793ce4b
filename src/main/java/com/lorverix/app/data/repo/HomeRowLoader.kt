package com.lorverix.app.data.repo

import com.lorverix.app.domain.model.CatalogEntry
import java.util.LinkedHashMap
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Marks the row as loading and publishes it if it is still present, fetches the row outside the lock,
 * then stores and publishes the result if the row is still present.
 */
internal suspend fun loadHomeRow(
    mutex: Mutex,
    repository: CatalogRepository,
    entry: CatalogEntry,
    rows: LinkedHashMap<String, HomeRow>,
    key: String,
    scope: ProducerScope<List<HomeRow>>,
    order: Ref.ObjectRef<List<String>>,
) {
    mutex.withLock {
        if (key !in rows) return
        rows[key] = HomeRow(entry, RowState.Loading)
        publish(scope, order, rows)
    }
    // The fetch runs outside the lock so other rows can update and publish meanwhile.
    val state = repository.fetchRow(entry, true)
    mutex.withLock {
        // The row may have been removed during the fetch; a removed row is not re-added.
        if (key in rows) {
            rows[key] = HomeRow(entry, state)
            publish(scope, order, rows)
        }
    }
}
