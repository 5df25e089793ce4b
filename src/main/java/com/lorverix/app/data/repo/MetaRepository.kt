/*
 * Builds a progressively updated view of one item's metadata from a local store, an optional
 * preview hint and every enabled source that can serve the item. The channelFlow first emits the
 * stored-plus-hint base. It then launches one request per candidate and, under a shared mutex,
 * folds the results so far into one frame per response. When the last source answers and at least
 * one succeeded, the merged network result is written back and the store pruned. getOrFetch reuses
 * this flow for one-shot reads and skips the network while the stored entry is younger than
 * maxAgeMs.
 */
package com.lorverix.app.data.repo

import com.lorverix.app.data.remote.AddonClient
import com.lorverix.app.data.remote.AddonErrorKind
import com.lorverix.app.data.remote.AddonFailure
import com.lorverix.app.data.remote.toUserMessage
import com.lorverix.app.domain.Clock
import com.lorverix.app.domain.SystemClock
import com.lorverix.app.domain.mergedWith
import com.lorverix.app.domain.model.Meta
import com.lorverix.app.domain.model.MetaPreview
import com.lorverix.app.domain.model.Source
import com.lorverix.app.domain.model.SourceError
import com.lorverix.app.domain.model.declares
import com.lorverix.app.domain.model.declaresAny
import java.util.concurrent.CancellationException
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.conflate
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * 单篇元数据的 stale-while-revalidate 聚合仓库：从 [SourceProvider] 里挑出启用且声明了能处理这篇的
 * 信息源，**并发**取回，逐个合并（[com.lorverix.app.domain.mergedWith]）后渐进发出。
 *
 * 流语义：**先发缓存、后发最新**——打开详情页零等待。
 * 只有全部来源都已返回且至少拿到一份数据时才写缓存，并做一次裁剪（[MetaStore.prune]），
 * 缓存写入尽力而为——失败不影响一次成功的渲染。**缓存里存的是合并后的值**。
 *
 * collect 走 **conflate**（渲染慢就合并中间态、latest-wins）。
 */
class MetaRepository(
    private val sources: SourceProvider,
    private val client: AddonClient,
    private val store: MetaStore,
    private val clock: Clock = SystemClock,
) {

    /** 本次能给这篇提供元数据的源：启用且（manifest 声明了这篇的 meta / 是来源地 [originSourceId] 且声明了任意 meta）。 */
    internal fun candidates(
        all: List<Source>,
        type: String,
        id: String,
        originSourceId: Long?,
    ): List<Source> = all.filter { it.enabled }
        .filter { s ->
            s.manifest.declares("meta", type, id) ||
                (originSourceId != null && s.id == originSourceId &&
                    s.manifest.declaresAny("meta"))
        }

    /**
     * 这篇元数据的渐进流：先发缓存与种子（[hint]）合并出的底值，再在每个源返回时发一次合并结果。
     * 合并时网络结果在前、缓存次之、种子最后。还有源没回时 [MetaLoad.loading] 为 true。
     * 中间态经 [conflate] 合并（latest-wins）。
     */
    fun meta(
        type: String,
        id: String,
        hint: MetaPreview? = null,
        originSourceId: Long? = null,
        force: Boolean = false,
    ): Flow<MetaLoad> = channelFlow {
        // Stored entries already hold merged values, so the cached meta goes into the base
        // unchanged.
        val cached = store.get(type, id)?.meta
        // 种子的 type 为空时用入参 type
        val seed = hint?.let {
            Meta(
                id = it.id,
                type = it.type.ifBlank { type },
                name = it.name,
                poster = it.poster,
                background = it.background,
                logo = it.logo,
                description = it.description,
                releaseInfo = it.releaseInfo,
                imdbRating = it.imdbRating,
                genres = it.genres,
            )
        }
        val base = when {
            // The cache is the receiver, so its fields win over the hint. If the merge yields
            // null, the hint alone is used; with no cache, the base is just the hint, which may be
            // null.
            cached != null -> cached.mergedWith(seed) ?: seed // 缓存（存的是合并后的值）永远在种子之上
            else -> seed
        }
        val srcs = candidates(sources.sources.first(), type, id, originSourceId)
        // fromCache is true whenever a base exists, even if it came only from the hint.
        send(MetaLoad(base, loading = srcs.isNotEmpty(), fromCache = base != null))
        if (srcs.isEmpty()) {
            // With no candidate sources the flow ends here, and notFound is reported only when
            // neither cache nor hint gave a base.
            send(MetaLoad(base, false, base != null, notFound = base == null))
            return@channelFlow
        }
        // Results are stored by candidate index, so the merge below follows the candidate list,
        // not arrival order.
        val got = arrayOfNulls<Meta>(srcs.size)
        val errs = mutableListOf<SourceError>()
        var pending = srcs.size
        val lock = Mutex() // 保护 pending/got/errs，并让各源的发送依次进行
        coroutineScope {
            srcs.forEachIndexed { i, source ->
                launch {
                    val res = client.meta(source.baseUrl, type, id, force = force)
                    lock.withLock {
                        // This is decremented under the lock, so exactly one response sees pending
                        // reach zero, and only that frame has loading false.
                        pending--
                        res.onSuccess { got[i] = it }
                        res.onFailure {
                            // Empty = 这家没有这篇，不算源错误
                            if (it !is AddonFailure || it.kind != AddonErrorKind.Empty) {
                                errs += SourceError(source.id, source.displayName, it.toUserMessage())
                            }
                        }
                        // Example: with got = [null, A, B] the fold gives A.mergedWith(B), or A if
                        // that returns null, so earlier candidates take precedence.
                        val fresh = got.filterNotNull().let { nn ->
                            nn.drop(1).fold(nn.firstOrNull()) { acc, m -> acc?.mergedWith(m) ?: acc }
                        }
                        // 渲染：网络结果在前，底值（缓存 + 种子）补缺
                        val shown = fresh?.mergedWith(base)
                        // This runs at most once per flow; if every source failed or returned
                        // Empty, nothing is written.
                        if (pending == 0 && fresh != null) {
                            // 全部源返回后把网络结果与旧缓存合并写回；缓存写入尽力而为，失败不影响这次渲染
                            try {
                                // The stored value merges in the old cache but not the hint.
                                store.put(type, id, fresh.mergedWith(cached), clock.nowMs())
                                try { store.prune() } catch (e: Exception) {
                                    // Cancellation is rethrown so a cancelled collector stops the
                                    // flow instead of being swallowed along with other errors.
                                    if (e is CancellationException) throw e else Unit
                                }
                            } catch (e: Exception) {
                                if (e is CancellationException) throw e else Unit
                            }
                        }
                        // Sending inside the lock emits frames one at a time, in the order
                        // responses are handled.
                        send(
                            MetaLoad(
                                meta = shown ?: base,
                                loading = pending > 0,
                                fromCache = fresh == null && base != null,
                                errors = errs.toList(),
                                notFound = pending == 0 && shown == null && base == null,
                            ),
                        )
                    }
                }
            }
        }
    }.conflate()

    /** 只读缓存，不发网络请求；无缓存时返回 null。 */
    suspend fun cached(type: String, id: String): Meta? = store.get(type, id)?.meta

    /** [MetaStore] 的变更流透传。 */
    fun observeChanges(): Flow<Int> = store.observeChanges()

    /**
     * 一次性取一篇元数据：缓存未超过 [maxAgeMs] 直接返回，否则收集一轮 [meta] 取最后一帧；
     * 拿不到就退回旧缓存，都没有则返回 null。
     */
    suspend fun getOrFetch(type: String, id: String, maxAgeMs: Long = 24L * 60L * 60L * 1000L): Meta? {
        val cached = store.get(type, id)
        // The default maxAgeMs is 24 * 60 * 60 * 1000 = 86,400,000 ms, so an entry fetched 23
        // hours ago returns without any request.
        if (cached != null && clock.nowMs() - cached.fetchedAt < maxAgeMs) return cached.meta
        var last: MetaLoad? = null
        // Collection ends only after every source has answered; conflation may drop intermediate
        // frames, but the final one is kept.
        meta(type, id).collect { last = it }
        // Falls back to the stale cached meta when no frame was collected or the last frame has no
        // meta.
        return last?.meta ?: cached?.meta
    }
}
