/*
 * Refetches rows on demand for each retry key and shares the rows map and mutex with the initial
 * fetches.
 */
package com.lorverix.app.data.repo

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlin.jvm.internal.Ref

/**
 * 持续监听 [CatalogRepository.retryRequests]：每个重试请求启动一个协程重拉对应行，
 * 在 [rowsMutex] 下写回 [rows] 并发布。该收集永不结束。
 */
internal suspend fun CoroutineScope.collectRetryRequests(
    repo: CatalogRepository,
    rowsMutex: Mutex,
    rows: LinkedHashMap<String, HomeRow>,
    channel: ProducerScope<List<HomeRow>>,
    order: Ref.ObjectRef<List<String>>,
) {
    repo.retryRequests.collect { key ->
        val entry = rowsMutex.withLock { rows[key]?.entry } ?: return@collect
        launch {
            val state = repo.fetchRow(entry, force = false)
            rowsMutex.withLock {
                // Unlike fetchHomeRow, a Failed retry overwrites Loaded content; publish runs even
                // when the row was removed.
                if (rows.containsKey(entry.key)) rows[entry.key] = HomeRow(entry, state)
                publish(channel, order, rows)
            }
        }
    }
}
