package com.lorverix.app.data.repo

import com.lorverix.app.data.plugins.SafeDns
import com.lorverix.app.data.plugins.TmdbResolver
import com.lorverix.app.domain.model.Manifest
import com.lorverix.app.domain.model.Source
import com.lorverix.app.domain.model.Stream
import com.lorverix.app.domain.model.StreamBehaviorHints
import com.lorverix.app.domain.plugins.PluginInfo
import com.lorverix.app.domain.plugins.PluginRunRequest
import com.lorverix.app.domain.plugins.PluginRunner
import com.lorverix.app.domain.plugins.PluginStream
import com.lorverix.app.domain.plugins.PluginTargets
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

/**
 * Turns installed plugins into sources the stream resolver already understands.
 *
 * A plugin source is addressed by a negative id.
 */
class PluginStreams(
    private val plugins: PluginRepository,
    private val runner: PluginRunner,
    private val masterSwitch: suspend () -> Boolean,
    private val tmdb: TmdbResolver,
    private val clock: () -> Long = { System.currentTimeMillis() },
) : PluginStreamHost {
    /** At most three plugin runs at a time. */
    private val gate = Semaphore(permits = 3)

    /** Lets run() find the plugin a source id was minted for. */
    private val byId = ConcurrentHashMap<Long, InstalledPlugin>()

    override suspend fun sources(type: String, videoId: String): List<Source> {
        if (!runner.runnable) return emptyList()
        if (!masterSwitch()) return emptyList()
        val target = PluginTargets.parse(type, videoId) ?: return emptyList()

        val out = LinkedHashMap<Long, Source>()
        // Sort order counts up from 10,000, following repo order and then plugin order.
        var index = 10_000
        for (repo in plugins.repos.first()) {
            if (!repo.consented) continue
            for (plugin in repo.plugins) {
                if (!plugin.enabled) continue
                if (!PluginTargets.supports(plugin.info.types, target.mediaType)) continue
                val id = sourceId(repo.id, plugin.info.id)
                // Each source id is listed once.
                if (id in out) continue
                // run() looks plugins up only in this map, so it fails for any id that sources()
                // has not produced.
                byId[id] = plugin
                out[id] = Source(
                    id = id,
                    manifestUrl = plugin.info.scriptUrl,
                    manifest = Manifest(
                        id = "plugin:${repo.id}/${plugin.info.id}",
                        name = plugin.info.name,
                        version = plugin.info.version,
                    ),
                    enabled = true,
                    order = index++,
                    0L,
                    0L,
                    isPlugin = true,
                )
            }
        }
        return out.values.toList()
    }

    override suspend fun run(source: Source, type: String, videoId: String): Result<List<Stream>> {
        val plugin = byId[source.id]
            ?: return Result.failure(IllegalStateException("The plugin is no longer available."))
        // A target that cannot be parsed yields no streams rather than a failure.
        val target = PluginTargets.parse(type, videoId) ?: return Result.success(emptyList())

        // IMDb ids are resolved to TMDB ids before the plugin runs.
        val tmdbId = if (target.isImdb) tmdb.resolve(target.rawId, target.mediaType) else target.rawId

        return gate.withPermit {
            runner.run(plugin.info, PluginRunRequest(tmdbId, target.mediaType, target.season, target.episode))
        }.map { streams -> streams.map { toStream(it) } }
    }

    /** Clears the name resolution failures remembered by SafeDns. */
    fun forgetNetworkFailures() {
        SafeDns.clearFailures()
    }

    /** Runs one plugin against a known title, to answer "does this work". */
    suspend fun test(plugin: PluginInfo): PluginTestResult {
        val started = clock()
        // A test starts without remembered name resolution failures.
        forgetNetworkFailures()
        if (!masterSwitch()) return PluginTestResult(
            ok = false,
            streamCount = 0,
            error = "Turn on Run plugins first.",
            elapsedMs = 0,
        )

        // A known film, unless the plugin lists types and none of them is "movie"; then a known
        // show episode.
        val wantTv = plugin.types.isNotEmpty() &&
            plugin.types.none { it.lowercase() == "movie" }
        val request = if (wantTv) {
            PluginRunRequest(tmdbId = "1396", mediaType = "tv", season = 1, episode = 1)
        } else {
            PluginRunRequest(tmdbId = "603", mediaType = "movie")
        }

        // Tests share the gate with real runs, so time spent waiting for a permit counts toward
        // millis.
        val outcome = gate.withPermit { runner.run(plugin, request) }
        return outcome.fold(
            onSuccess = { PluginTestResult(ok = true, streamCount = it.size, error = null, elapsedMs = clock() - started) },
            onFailure = {
                PluginTestResult(ok = false, streamCount = 0, error = it.message ?: "The plugin failed.", elapsedMs = clock() - started)
            },
        )
    }

    companion object {
        /** Derived from the repo id and the plugin id; always negative. */
        fun sourceId(repoId: Long, pluginId: String): Long =
            -((repoId.toULong() * 31u + pluginId.hashCode().toUInt()).toLong() and 0x3fffffffL) - 1L

        fun toStream(s: PluginStream): Stream = Stream(
            url = s.url,
            name = s.name,
            title = s.title,
            description = listOfNotNull(s.title, s.quality).joinToString("\n").ifBlank { null },
            behaviorHints = StreamBehaviorHints(
                // The plugin's headers travel with the stream; having any marks it not web-ready.
                notWebReady = s.headers.isNotEmpty(),
                headers = s.headers,
            ),
        )
    }
}
