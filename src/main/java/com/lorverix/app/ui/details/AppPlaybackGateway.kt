/*
 * Connects the player's PlaybackGateway to the container's stream, metadata, settings and progress
 * services. streams() turns each batch of stream results into a snapshot of choices, and caches
 * every StreamItem under "videoId#key" as it does so. requestForChoice reads only that cache, so
 * it can resolve a key only after the streams flow for the same video id has emitted it.
 * requestForEpisode does not use the cache. It builds episode states from metadata and progress,
 * waits a bounded time for streams, picks one stream, and passes it to PlaybackBuilder with a
 * resume position.
 */
package com.lorverix.app.ui.details

import com.lorverix.app.AppContainer
import com.lorverix.app.data.repo.StreamItem
import com.lorverix.app.data.repo.StreamsResult
import com.lorverix.app.domain.EpisodeLogic
import com.lorverix.app.domain.ProgressRules
import com.lorverix.app.domain.StreamKind
import com.lorverix.app.domain.StreamPicker
import com.lorverix.app.domain.SystemClock
import com.lorverix.app.domain.model.PlaybackRef
import com.lorverix.app.domain.sync.SyncLogic
import com.lorverix.app.ui.player.ExternalSubtitle
import com.lorverix.app.ui.player.PlaybackGateway
import com.lorverix.app.ui.player.PlaybackRequest
import com.lorverix.app.ui.player.StreamChoice
import com.lorverix.app.ui.player.StreamsSnapshot
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.withTimeoutOrNull

class AppPlaybackGateway(private val c: AppContainer) : PlaybackGateway {

    private val builder = PlaybackBuilder(c)

    /** 已枚举的条目缓存（多来源）：videoId#key -> 带来源的流条目 */
    private val items = ConcurrentHashMap<String, StreamItem>()

    /**
     * A request with neither a videoId nor an episodeId is keyed by its mediaId, so cache keys
     * look like "tt1#k" for such titles.
     */
    private fun videoIdOf(r: PlaybackRequest) = r.videoId ?: r.episodeId ?: r.mediaId
    private fun itemKey(videoId: String, key: String) = "$videoId#$key"

    override fun streams(request: PlaybackRequest): Flow<StreamsSnapshot> {
        val videoId = videoIdOf(request)
        return c.streams.streams(request.type, videoId).map { result ->
            for (sourced in result.items) items[itemKey(videoId, sourced.key)] = sourced
            // The snapshot stays loading until the result reports done. failedSources is only a
            // count, not the list of failures.
            StreamsSnapshot(result.items.map { it.choice() }, loading = !result.done, failedSources = result.failures.size)
        }
    }

    private fun StreamItem.choice() = StreamChoice(
        key = key,
        title = displayName,
        source = source.displayName,
        badges = quality.getBadges(),
        detail = detail,
        playable = enabled && kind == StreamKind.Direct && !url.isNullOrBlank(),
        resolutionHeight = quality.resolution?.height ?: 0,
        sizeBytes = quality.sizeBytes ?: 0L,
        url = url,
    )

    override suspend fun requestForChoice(
        base: PlaybackRequest,
        key: String,
        startMs: Long,
    ): PlaybackRequest? {
        val videoId = videoIdOf(base)
        // Returns null if this key was never seen by streams() for the same resolved video id.
        val sourced = items[itemKey(videoId, key)] ?: return null
        val url = sourced.url
        if (sourced.kind != StreamKind.Direct || url.isNullOrBlank()) return null
        val s = c.settings.current()
        val subs = buildList {
            for (sub in sourced.stream.subtitles) {
                if (sub.url.isNotBlank()) {
                    // "und" 为未定义语言（对应 null）；其余按语言代码传入
                    add(ExternalSubtitle(sub.url, sub.lang.takeIf { it != "und" }, sub.label,
                        sourceName = sourced.source.displayName, sourceOrder = sourced.source.order))
                }
            }
            // 来源字幕并入
            addAll(builder.sourceSubtitles(base.type, videoId, sourced, s))
        }
        // 本次所选流的档位组；同时注册进度锚
        val bingeGroup = sourced.stream.behaviorHints.bingeGroup?.takeIf { it.isNotBlank() }
        // Registers the progress anchor before the request is returned. A group "hd" becomes
        // anchor "binge:hd"; a blank or missing group passes null.
        c.progress.registerPlayback(refOf(base), bingeGroup?.let { "binge:$it" })
        // 字幕按 URL 去重
        return base.copy(url = url, headers = sourced.requestHeaders, startPositionMs = startMs,
            externalSubtitles = subs.distinctBy { it.url }, bingeGroup = bingeGroup)
    }

    private fun refOf(r: PlaybackRequest): PlaybackRef {
        // Without an episodeId the ref is movie-level: keyed by the title id, as the player reports, with
        // videoIdOf as its video.
        if (r.episodeId == null) return PlaybackRef(r.type, r.mediaId, videoIdOf(r))
        val sn = SyncLogic.parseEpisodeId(r.mediaId, r.episodeId)
        // A failed parse or a null from episode(...) both fall through to the movie-level ref.
        if (sn != null) PlaybackRef.episode(r.type, r.mediaId, r.episodeId, sn.first, sn.second)?.let { return it }
        return PlaybackRef.movie(r.type, r.mediaId)   // 解析失败则退化为电影级锚点，不抛
    }

    /**
     * 选定一集 → 解析其视频 → 枚举直链流 → 自动从优选流生成播放请求。
     * streams 可能分批到达：按档位组等待匹配项（最多 waitMs），到时先以手头最优应急。
     */
    override suspend fun requestForEpisode(
        base: PlaybackRequest, episodeId: String, waitMs: Long,
    ): PlaybackRequest? {
        val meta = c.metas.getOrFetch(base.type, base.mediaId) ?: return null
        val progress = c.progress.observeForTitle(base.type, base.mediaId).first()
        val states = EpisodeLogic.buildStates(
            meta.videos, progress.filter { it.isEpisode }, SystemClock.todayEpochDay(),
        )
        val state = states.firstOrNull { it.videoId == episodeId } ?: return null
        val target = StreamTarget(state.videoId, state.season, state.episode, state.video.displayTitle)

        val s = c.settings.current()
        var last: StreamsResult? = null
        // On timeout, last keeps the newest batch seen. Without a base bingeGroup the predicate is
        // always false, so collection runs until the flow ends or time runs out.
        withTimeoutOrNull(waitMs) {
            c.streams.streams(base.type, episodeId).firstOrNull { r ->
                last = r
                // 档位组出现候选即收手：优选=档位组内（偏好结构），无则全局最优应急
                base.bingeGroup != null && r.items.any { it.sameGroup(base.bingeGroup) }
            }
        }
        // Null means no batch arrived in time. An empty list can still reach StreamPicker.pick,
        // which may then return null.
        val direct = last?.items
            ?.filter { it.enabled && it.kind == StreamKind.Direct && !it.url.isNullOrBlank() }
            ?: return null
        // 首选与指定档位同组的流，否则全局优选
        val chosen = base.bingeGroup?.let { g -> direct.firstOrNull { it.sameGroup(g) } }
            ?: StreamPicker.pick(direct, s)
            ?: return null
        // Prior progress matches either by exact video id or by the same season and episode
        // numbers.
        val prev = progress.firstOrNull { it.videoId == episodeId || (it.season == state.season && it.episode == state.episode) }
        // The threshold from settings decides whether the saved position counts as resumable; the
        // result may be null.
        val resume = prev?.let { ProgressRules.resumePositionMs(it, threshold = s.completionThreshold) }
        return builder.build(base.type, base.mediaId, base.title, target, chosen, states,
            startMs = ProgressRules.rewound(resume, s.resumeRewindSec), s = s)
    }

    /**
     * A null group never matches, so a request without a binge group always falls back to
     * StreamPicker.
     */
    private fun StreamItem.sameGroup(group: String?): Boolean =
        group != null && enabled && kind == StreamKind.Direct && stream.behaviorHints.bingeGroup == group
}
