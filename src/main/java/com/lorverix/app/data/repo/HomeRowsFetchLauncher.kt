/*
 * Starts one child coroutine per entry in the receiver scope and returns without waiting for them,
 * so all fetches run concurrently and each child merges its own row.
 */
package com.lorverix.app.data.repo

import com.lorverix.app.domain.model.CatalogEntry
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlin.jvm.internal.Ref

/**
 * 为每个待拉行启动一个拉取协程（写入时用 [rowsMutex] 串行化）。
 */
internal suspend fun CoroutineScope.launchFetches(
    toFetch: ArrayList<CatalogEntry>,
    repo: CatalogRepository,
    force: Boolean,
    rowsMutex: Mutex,
    rows: LinkedHashMap<String, HomeRow>,
    channel: ProducerScope<List<HomeRow>>,
    order: Ref.ObjectRef<List<String>>,
) {
    for (entry in toFetch) {
        // Every child shares rows and rowsMutex, so rows are written in lock-acquisition order
        // rather than list order.
        launch {
            channel.fetchHomeRow(repo, entry, force, rowsMutex, rows, order)
        }
    }
}
