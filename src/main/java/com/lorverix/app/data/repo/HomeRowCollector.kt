package com.lorverix.app.data.repo

import java.util.LinkedHashMap
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Reloads the home row of every emitted key: the row's entry is read under [mutex]
 * and, if the row still exists, it is loaded in a new coroutine on [launchScope].
 */
internal class HomeRowLoader(
    private val mutex: Mutex,
    private val launchScope: CoroutineScope,
    private val rows: LinkedHashMap<String, HomeRow>,
    private val repository: CatalogRepository,
    private val scope: ProducerScope<List<HomeRow>>,
    private val order: Ref.ObjectRef<List<String>>,
) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        val entry =
            mutex.withLock { rows[value]?.entry } ?: return
        // Launching lets emit return before the fetch ends, so the next key is not delayed;
        // repeated keys load concurrently and the last to finish wins.
        launchScope.launch {
            loadHomeRow(mutex, repository, entry, rows, value, scope, order)
        }
    }
}
