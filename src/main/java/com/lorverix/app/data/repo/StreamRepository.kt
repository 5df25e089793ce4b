package com.lorverix.app.data.repo

import com.lorverix.app.data.remote.AddonClient
import com.lorverix.app.data.remote.AddonFailure
import com.lorverix.app.data.remote.toUserMessage
import com.lorverix.app.data.settings.StreamSort
import com.lorverix.app.domain.StreamKind
import com.lorverix.app.domain.StreamQualityParser
import com.lorverix.app.domain.model.Source
import com.lorverix.app.domain.model.Stream
import com.lorverix.app.domain.model.StreamResponse
import com.lorverix.app.domain.model.Subtitle
import com.lorverix.app.domain.model.declares
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.conflate
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Asks every enabled addon that declares the `stream` resource (plus any plugin sources)
 * for the streams of one video, and classifies each stream. A source that does not declare
 * streams for this video is not sent the request, and a stream that cannot be played
 * (a torrent, an unsupported kind) carries a plain reason instead.
 *
 * It is a *streaming* repository: [streams] emits a first state quickly and then
 * refines it as each source answers, so the picker fills in live instead of blocking
 * on the slowest source.
 */
class StreamRepository(
    private val sources: SourceProvider,
    private val client: AddonClient,
    private val pluginHost: PluginStreamHost? = null,
) {
    /** A subtitle paired with the addon that provided it. */
    data class SubtitleOffer(val source: Source, val subtitle: Subtitle)

    private val sessionStamp = HashMap<String, Long>()

    // Short-lived per-title session cache of each source's stream items.
    // An access-ordered cap keeps overall memory bounded.
    private val session =
        object : LinkedHashMap<String, ConcurrentHashMap<Long, List<StreamItem>>>(16, 0.75f, true) {
            /**
             * Once more than 40 titles are held, the least recently used title is evicted.
             */
            override fun removeEldestEntry(
                eldest: MutableMap.MutableEntry<String, ConcurrentHashMap<Long, List<StreamItem>>>,
            ): Boolean = size > 40
        }

    /** Enabled sources that declare streams for this video. */
    internal fun candidates(all: List<Source>, type: String, videoId: String): List<Source> =
        all.filter { s ->
            s.enabled && s.manifest.declares("stream", type, videoId)
        }

    /**
     * Each emission is a full snapshot, so conflation only drops superseded states.
     */
    fun streams(type: String, videoId: String, force: Boolean = false): Flow<StreamsResult> = channelFlow {
        val all = sources.sources.first()
        val eligible = candidates(all, type, videoId)
        // A missing plugin host or one that throws adds no plugin sources.
        val allEligible = eligible + runCatching { pluginHost?.sources(type, videoId) }.getOrNull().orEmpty()

        // Expired or forced entries are dropped before the per-source cache is taken.
        val key = "$type|$videoId"
        // The session map is access-ordered, so even a lookup reorders it; every access must hold
        // this lock.
        val cacheMap = synchronized(session) {
            val now = System.currentTimeMillis()
            if (force) {
                session.remove(key)
                sessionStamp.remove(key)
            } else {
                val existingStamp = sessionStamp[key]
                // A key with no stamp yet counts as age zero, so only an entry older than
                // SESSION_TTL_MS is dropped.
                if (now - (existingStamp ?: now) > SESSION_TTL_MS) {
                    session.remove(key)
                    sessionStamp.remove(key)
                }
            }
            // putIfAbsent keeps the first stamp, so an entry expires ten minutes after it was
            // created even if it is reused meanwhile.
            sessionStamp.putIfAbsent(key, now)
            session.getOrPut(key) { ConcurrentHashMap() }
        }
        val states = LinkedHashMap<Long, SourceStreamsState>()
        for (s in allEligible) {
            val cached = cacheMap[s.id]
            // Sources with cached items start as Loaded and are not asked again; failures are
            // never cached, so those sources are retried next time.
            states[s.id] = if (cached != null) SourceStreamsState.Loaded(cached) else SourceStreamsState.Loading
        }
        val cacheMutex = Mutex()

        // Callers hold [cacheMutex].
        suspend fun publish() {
            // Entries always follow the order of allEligible, not the order in which sources
            // answer.
            val bySource = allEligible.map { src -> SourceStreams(src, states.getValue(src.id)) }
            // A pending count of zero means every source has settled.
            val pending = states.values.count { it is SourceStreamsState.Loading }
            send(StreamsResult(bySource, pending))
        }
        cacheMutex.withLock { publish() }

        // Healthy sources first.
        val healthy = allEligible
            .filter { states[it.id] is SourceStreamsState.Loading }
            .sortedBy { if (!it.isPlugin && client.health.isUnhealthy(it.baseUrl)) 1 else 0 }

        coroutineScope {
            for (source in healthy) {
                launch {
                    val r = if (!source.isPlugin) {
                        client.streams(source.baseUrl, type, videoId, force)
                    } else {
                        pluginHost!!.run(source, type, videoId).map { StreamResponse(streams = it) }
                    }
                    val state = r.fold(
                        onSuccess = { resp ->
                            val items = resp.streams.mapIndexed { i, s -> toItem(source, s, i) }
                            cacheMap[source.id] = items
                            SourceStreamsState.Loaded(items)
                        },
                        onFailure = { SourceStreamsState.Failed(it.toUserMessage(),
                            (it as? AddonFailure)?.kind) },
                    )
                    // The lock keeps each state change and its snapshot together, so no emitted
                    // snapshot mixes half-applied updates.
                    cacheMutex.withLock {
                        states[source.id] = state
                        publish()
                    }
                }
            }
        }
    }.conflate()

    /**
     * Asks every enabled addon that declares the `subtitles` resource for tracks
     * for this video, streaming partial results as each source answers.
     */
    fun subtitles(
        type: String,
        videoId: String,
        videoHash: String? = null,
        videoSize: Long? = null,
        filename: String? = null,
    ): Flow<List<SubtitleOffer>> = channelFlow {
        val all = sources.sources.first()
        val eligible = all.filter { s ->
            s.enabled && s.manifest.declares("subtitles", type, videoId)
        }
        val extras = buildMap<String, String> {
            videoHash?.let { put("videoHash", it) }
            videoSize?.let { put("videoSize", it.toString()) }
            filename?.let { put("filename", it) }
        }
        // Results go in one slot per source, so offers keep source order whatever the answer order
        // is.
        val results = arrayOfNulls<List<SubtitleOffer>>(eligible.size)
        val mutex = Mutex()

        // The first emission is empty, so a collector gets a value before any source answers.
        send(emptyList())
        coroutineScope {
            eligible.forEachIndexed { i, src ->
                launch {
                    // A failed request yields an empty list, which still fills the slot, and
                    // offers without a URL are dropped.
                    val offers = client.subtitles(src.baseUrl, type, videoId, extras)
                        .getOrNull()?.subtitles
                        ?.filter { it.url.isNotBlank() }
                        ?.map { SubtitleOffer(src, it) }
                        .orEmpty()
                    mutex.withLock {
                        results[i] = offers
                        send(results.filterNotNull().flatten())
                    }
                }
            }
        }
    }.conflate()

    companion object {
        /** Maps a raw stream to a classified item, with a readable title and description. */
        fun toItem(source: Source, stream: Stream, index: Int): StreamItem {
            val kind = StreamQualityParser.kindOf(stream)
            val quality = StreamQualityParser.parse(stream)
            val playable = kind != StreamKind.Torrent && kind != StreamKind.Unsupported
            val notPlayableReason = when (kind) {
                StreamKind.Torrent -> "Needs a torrent or debrid service, which is not available yet."
                StreamKind.Unsupported -> "This kind of stream is not supported."
                else -> null
            }
            val name = stream.name?.takeIf { it.isNotBlank() }
            // A blank description falls back to the title.
            var description = stream.description?.takeIf { it.isNotBlank() }
                ?: stream.title?.takeIf { it.isNotBlank() }
            // With no name, "1080p\nSize 2GB" gives the title "1080p" and the description "Size
            // 2GB"; a one-line description becomes null.
            val rawTitle = name ?: description?.lineSequence()?.firstOrNull() ?: "Stream"
            // Without a name the first description line became the title, so it is not repeated underneath.
            if (name == null && description != null) {
                description = description.lines().drop(1).joinToString("\n").takeIf { it.isNotBlank() }
            }
            return StreamItem(
                source, stream, index, kind, quality, playable, notPlayableReason,
                clean(rawTitle), description,
            )
        }

        // Each line break and the whitespace around it become one space, so "A \n  B" becomes "A
        // B".
        private fun clean(s: String): String =
            s.replace(Regex("\\s*[\\r\\n]+\\s*"), " ").trim()

        /** Sorts a flat list of stream items for display. */
        fun sort(items: List<StreamItem>, sort: StreamSort): List<StreamItem> =
            when (sort) {
                StreamSort.SourceOrder -> items
                // A stream with no resolution sorts as height 0, which puts it last, and ties keep
                // source order.
                StreamSort.Resolution -> items.sortedByDescending {
                    it.quality.resolution?.height ?: 0
                }
                StreamSort.Size -> items.sortedByDescending { it.quality.sizeBytes ?: 0L }
                StreamSort.Name -> items.sortedBy { it.displayName.lowercase() }
                StreamSort.ResolutionThenSize -> items.sortedWith(
                    compareByDescending<StreamItem> { it.quality.resolution?.height ?: 0 }
                        .thenByDescending { it.quality.sizeBytes ?: 0L }
                )
            }

        // 10 × 60,000 ms = 600,000 ms.
        private const val SESSION_TTL_MS = 10 * 60_000L // 10 min
    }
}
