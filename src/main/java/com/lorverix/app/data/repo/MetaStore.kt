/*
 * Declares a metadata cache keyed by the (type, id) pair, where implementers must supply get and
 * put while pruning and change observation have defaults.
 */
package com.lorverix.app.data.repo

import com.lorverix.app.domain.model.Meta
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOf

/**
 * 简介/详情元数据缓存接口，按 (type, id) 存取。
 */
interface MetaStore {
    /**
     * A null result means nothing is cached for this pair.
     */
    suspend fun get(type: String, id: String): CachedMeta?

    suspend fun put(type: String, id: String, meta: Meta, fetchedAt: Long)

    /**
     * 缓存清理；默认实现什么都不做。
     */
    suspend fun prune() {}

    /**
     * 缓存内容变化流；默认实现只发射 0。
     */
    fun observeChanges(): Flow<Int> = flowOf(0)
}
