/*
 * Fetches one row without holding the lock, then merges and publishes it under the shared mutex,
 * so concurrent fetches of different rows never interleave their writes to rows.
 */
package com.lorverix.app.data.repo

import com.lorverix.app.domain.model.CatalogEntry
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlin.jvm.internal.Ref

/**
 * 拉取单行 [entry]，在 [rowsMutex] 下把结果合回 [rows]，再 [publishHomeRows]。
 *
 * 非强制刷新（[force]==false）时，若拉取失败（[RowState.Failed]）而该行已有内容（[RowState.Loaded]），
 * 保留旧内容，只更新条目；其余情况一律用新结果覆盖。
 */
internal suspend fun ProducerScope<List<HomeRow>>.fetchHomeRow(
    repo: CatalogRepository,
    entry: CatalogEntry,
    force: Boolean,
    rowsMutex: Mutex,
    rows: LinkedHashMap<String, HomeRow>,
    order: Ref.ObjectRef<List<String>>,
) {
    val result = repo.fetchRow(entry, force)
    rowsMutex.withLock {
        if (!rows.containsKey(entry.key)) return // 该行已不在 rows 中，跳过
        val prev = rows[entry.key]
        // For example, with force false, a Failed result and a Loaded previous state, the old
        // content is kept; with force true, the same Failed result replaces it.
        rows[entry.key] = if (!force && result is RowState.Failed && prev?.state is RowState.Loaded) {
            prev.copy(entry, prev.state, false) // 保留旧内容，只更新条目，第三个标志置为 false
        } else {
            HomeRow(entry, result)
        }
        publish(this, order, rows)
    }
}
