/*
 * Merges watch progress and key sets between local storage and a remote copy, and turns local
 * records into push DTOs, all as pure functions with no I/O. mergeProgress keys both sides with
 * remoteKey. It pulls remote rows that are newer than the local row or missing locally, rebuilding
 * season and episode with parseEpisodeId, and pushes local rows that are newer or missing remotely
 * through toRemote, which clamps values and rejects bad ids. threeWay sorts one-sided keys against
 * a base snapshot. No state is shared between calls.
 */
package com.lorverix.app.domain.sync

import com.lorverix.app.domain.IsoDate
import com.lorverix.app.domain.model.LibraryItem
import com.lorverix.app.domain.model.ProgressEntry

/** 纯同步合并逻辑（无 I/O）。 */
object SyncLogic {
    const val PROGRESS_BATCH = 200
    /**
     * Length cap for mediaId, episodeId and library item ids in the push DTO builders.
     */
    const val MAX_ID = 128
    const val MAX_NAME = 300
    const val MAX_URL = 2048

    /** 键三态集合合并；base 为空 = 首次 → 回退并集无墓碑。 */
    fun <K> threeWay(local: Set<K>, remote: Set<K>, base: Set<K>): SetMerge<K> {
        // The result holds four sets in this order: added remotely, deleted remotely, added
        // locally and deleted locally. For example, with local {a,b}, remote {b,c} and base {a},
        // the sets are {c}, {a}, {}, {}. An empty base makes both intersections empty, so every
        // one-sided key counts as an addition.
        val remoteNew = remote - local
        val localNew = local - remote
        return SetMerge(
            remoteNew - base,
            localNew intersect base,
            localNew - base,
            remoteNew intersect base,
        )
    }

    /** 进度合并键 = (mediaId, episodeId|null)。 */
    fun remoteKey(e: ProgressEntry): Pair<String, String?> = e.titleId to e.videoId.takeIf { e.isEpisode }

    /** episodeId（titleId:s:e 或 titleId:e，后者按第 1 季）→ season/episode；不匹配返回 null（由调用方计入 skipped）。 */
    fun parseEpisodeId(titleId: String, videoId: String): Pair<Int, Int>? {
        if (!videoId.startsWith("$titleId:")) return null
        // The `return null` inside map leaves parseEpisodeId itself, so any non-numeric part
        // rejects the whole id. For example, with titleId "tt1", "tt1:2:5" gives (2,5), "tt1:7"
        // gives (1,7) and "tt1:x:1" gives null.
        val parts = videoId.substring(titleId.length + 1).split(':').map { it.toIntOrNull() ?: return null }
        return when (parts.size) {
            2 -> (if (parts[0] < 0 || parts[1] < 0) return null else (parts[0] to parts[1]))
            1 -> (if (parts[0] < 0) return null else (1 to parts[0]))
            else -> null
        }
    }

    /** 本地 entry → push DTO；身份不合规返回 null。 */
    fun toRemote(e: ProgressEntry, now: Long): RemoteProgress? {
        if (e.titleId.isEmpty() || e.titleId.length > MAX_ID) return null
        val ep = e.videoId.takeIf { e.isEpisode }
        if (ep != null && (ep.isEmpty() || ep.length > MAX_ID)) return null
        // Position is clamped to the already clamped duration, so it never exceeds it, and
        // updatedAt is capped at now.
        val duration = e.durationMs.coerceIn(0L, 10_000_000_000L)
        val position = e.positionMs.coerceIn(0L, duration)
        return RemoteProgress(
            mediaId = e.titleId, episodeId = ep, positionMs = position, durationMs = duration,
            watched = e.watched, dismissed = false, updatedAt = e.updatedAt.coerceIn(0L, now),
        )
    }

    /**
     * 进度逐键 LWW（无墓碑）。远端缺键本轮只 push，不抹云端。
     */
    fun mergeProgress(
        local: List<ProgressEntry>,
        remote: List<RemoteProgress>,
        typeOfTitle: (String) -> String?,
        now: Long,
    ): ProgressMerge {
        // associateBy keeps the last entry when two share a key.
        val localMap = local.associateBy { remoteKey(it) }
        val remoteMap = remote.associateBy { it.mediaId to it.episodeId }
        val pull = ArrayList<ProgressEntry>()
        val push = ArrayList<RemoteProgress>()
        var skipped = 0

        for (r in remote) {
            val l = localMap[r.mediaId to r.episodeId]
            if (l == null) {
                // Falls back to a series or movie type by whether the remote row has an episode
                // id.
                val type = typeOfTitle(r.mediaId) ?: if (r.episodeId != null) "series" else "movie"
                val videoId = r.episodeId
                if (videoId == null) {
                    pull += ProgressEntry(
                        type = type,
                        titleId = r.mediaId,
                        season = ProgressEntry.NO_EPISODE,
                        episode = ProgressEntry.NO_EPISODE,
                        videoId = r.mediaId,
                        positionMs = r.positionMs,
                        durationMs = r.durationMs,
                        watched = r.watched,
                        updatedAt = r.updatedAt,
                    )
                } else {
                    val se = parseEpisodeId(r.mediaId, videoId)
                    if (se == null) {
                        skipped++
                        continue
                    }
                    pull += ProgressEntry(
                        type = type,
                        titleId = r.mediaId,
                        season = se.first,
                        episode = se.second,
                        videoId = videoId,
                        positionMs = r.positionMs,
                        durationMs = r.durationMs,
                        watched = r.watched,
                        updatedAt = r.updatedAt,
                    )
                }
            } else if (r.updatedAt > l.updatedAt) {
                pull += l.copy(
                    positionMs = r.positionMs,
                    durationMs = r.durationMs,
                    watched = r.watched,
                    updatedAt = r.updatedAt,
                )
            }
            // 本地 ≥ 远端不拉（即 LWW 的本地胜侧）
        }
        // A local row is pushed when the remote row is absent or strictly older, so a tie is
        // neither pulled nor pushed.
        for (l in local) {
            val r = remoteMap[remoteKey(l)]
            // When toRemote returns null, the row is dropped without being counted in skipped.
            if (r == null || l.updatedAt > r.updatedAt) toRemote(l, now)?.let { push += it }
        }
        return ProgressMerge(pull, push, skipped)
    }

    /** 收藏条目 → push DTO；type 不在集合 coerce 'other'；poster 非 http(s) 或超长 drop。 */
    fun toRemoteLibrary(i: LibraryItem): RemoteLibraryItem? {
        if (i.id.isEmpty() || i.id.length > MAX_ID) return null
        // Names that are blank after trimming make the whole item invalid.
        val name = i.name.trim().take(MAX_NAME).ifEmpty { return null }
        val type = if (i.type in serverTypes) i.type else "other"
        val poster = i.poster?.takeIf {
            (it.startsWith("http://") || it.startsWith("https://")) && it.length <= MAX_URL
        }
        return RemoteLibraryItem(i.id, type, name, poster, null)
    }

    private val serverTypes = setOf("movie", "series", "channel", "tv", "other")

    /** 仅接受 http(s) 且不超过 MAX_URL 的 URL。 */
    fun validSourceUrl(url: String): Boolean =
        (url.startsWith("http://") || url.startsWith("https://")) && url.length <= MAX_URL

    private val isoRx = Regex(
        "^(\\d{4})-(\\d{2})-(\\d{2})[T ](\\d{2}):(\\d{2}):(\\d{2})(?:\\.(\\d{1,9}))?(Z|[+-]\\d{2}:?\\d{2})?$",
    )

    /** ISO 时间串（'YYYY-MM-DD HH:MM:SS'，可带小数秒与时区，无时区按 UTC）→ Unix ms；
     *  为 null 或格式不符返回 null。 */
    fun parseIsoMs(s: String?): Long? {
        if (s == null) return null
        val m = isoRx.find(s.trim()) ?: return null
        val (y, mo, d, h, mi, se, frac, tz) = m.destructured
        val days = IsoDate.daysFromCivil(y.toInt(), mo.toInt(), d.toInt())
        // The fraction is padded with "00" and cut to three digits, so "5" adds 500 ms and
        // "123456" adds 123 ms.
        var ms = (((days * 24 + h.toInt()) * 60 + mi.toInt()) * 60_000L) + se.toInt() * 1000L
        if (frac.isNotEmpty()) ms += (frac + "00").take(3).toLong()
        // An offset is subtracted to reach UTC. For example, "+05:30" becomes "0530", 5*60+30 =
        // 330 minutes, and 330*60000 ms is taken away, while "-0800" adds eight hours.
        if (tz.isNotEmpty() && tz != "Z") {
            val sign = if (tz[0] == '-') -1 else 1
            val compact = tz.substring(1).replace(":", "")
            ms -= sign * ((compact.substring(0, 2).toInt() * 60L) + compact.substring(2).toInt()) * 60_000L
        }
        return ms
    }

}
