/*
 * Reconciles the home rows with a new list of catalog entries and a refresh key, then reloads the
 * rows that need it in parallel. Under the mutex it sets the order, drops missing rows, seeds the
 * rest from current state, a cached snapshot or Loading, and publishes once. Each reload then
 * takes the mutex again to store its page or failure and publish again. lastTick, order and rows
 * carry state between calls, so callers must pass the same instances each time.
 */
package com.lorverix.app.data.repo

import com.lorverix.app.data.remote.AddonFailure
import com.lorverix.app.data.remote.toUserMessage
import com.lorverix.app.domain.model.CatalogEntry
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal suspend fun collectHomeRows(
    lastTick: Ref.IntRef,
    mutex: Mutex,
    order: Ref.ObjectRef<List<String>>,
    rows: LinkedHashMap<String, HomeRow>,
    repository: CatalogRepository,
    scope: ProducerScope<List<HomeRow>>,
    value: Pair<List<CatalogEntry>, Int>,
) {
    val (entries, refreshKey) = value
    // A changed tick (after the first one) forces every row to reload.
    val forceRow = lastTick.element != Int.MIN_VALUE && refreshKey != lastTick.element
    // Stored before any work, so the next call compares against it: keys 3 then 4 force every row
    // to reload, but 4 then 4 do not.
    lastTick.element = refreshKey
    val refresh = mutableListOf<CatalogEntry>()
    mutex.withLock {
        order.element = entries.map { it.key }
        // Removes rows whose key is no longer in entries, so deleted catalogs disappear from the
        // next publish.
        rows.keys.retainAll(order.element.toSet())
        entries.forEach { entry ->
            val current = rows[entry.key]
            val manifestChanged = current != null &&
                (current.entry.source.manifestUrl != entry.source.manifestUrl ||
                    current.entry.source.manifest != entry.source.manifest)
            // Only an idle, loaded row with the same manifest and URL skips reloading and takes
            // just the new entry; rows still refreshing are queued again.
            if (current != null && !forceRow && !current.refreshing && current.state is RowState.Loaded && !manifestChanged) {
                rows[entry.key] = current.copy(entry = entry)
                return@forEach
            }
            // Snapshots seed only brand-new rows on a non-forced pass, so a forced reload starts
            // new rows at Loading instead.
            val cachedSeed = if (current == null && !forceRow) {
                repository.snapshots?.get(entry.key)
            } else {
                null
            }
            rows[entry.key] = when {
                current != null -> current.copy(entry = entry, refreshing = true)
                cachedSeed != null -> HomeRow(entry, RowState.Loaded(cachedSeed), refreshing = true)
                else -> HomeRow(entry, RowState.Loading)
            }
            refresh += entry
        }
        // Publishing before any request lets observers see the new order and placeholders at once.
        publish(scope, order, rows)
    }
    // coroutineScope does not return until every launched reload has finished.
    coroutineScope {
        refresh.forEach { entry ->
            launch {
                repository.selectedCatalogPages(entry = entry, seed = entry.catalog.extra, force = forceRow)
                    .onSuccess { page ->
                        mutex.withLock {
                            // A success replaces the whole row and clears refreshing, whatever
                            // state it held.
                            rows[entry.key] = HomeRow(entry, RowState.Loaded(page), refreshing = false)
                            publish(scope, order, rows)
                        }
                    }
                    .onFailure { error ->
                        val message = error.toUserMessage()
                        mutex.withLock {
                            // Preserve previously loaded content on a failed background refresh.
                            val current = rows[entry.key]
                            rows[entry.key] = when {
                                // A loaded row keeps its old state; a row with nothing loaded (new,
                                // or still Loading) shows the failure.
                                current != null && current.state is RowState.Loaded -> current.copy(refreshing = false)
                                else -> HomeRow(
                                    entry,
                                    RowState.Failed(message, (error as? AddonFailure)?.kind),
                                    refreshing = false,
                                )
                            }
                            publish(scope, order, rows)
                        }
                    }
            }
        }
    }
}
