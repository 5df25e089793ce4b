package com.lorverix.app.data.repo

import com.lorverix.app.domain.model.Source
import com.lorverix.app.domain.model.Stream

/**
 * The plugin half of stream resolution.
 */
interface PluginStreamHost {
    /** Plugin-backed sources for a title, already shaped like addon sources. */
    suspend fun sources(type: String, videoId: String): List<Source>

    /** Runs one of those sources and returns its streams, or the failure that stopped it. */
    suspend fun run(source: Source, type: String, videoId: String): Result<List<Stream>>
}
