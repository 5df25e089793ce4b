package com.lorverix.app.domain.plugins

/** Executes the streams capability of one plugin. */
interface PluginRunner {
    /** Whether this runtime can run plugins at all. */
    val runnable: Boolean

    /**
     * Returns the streams, or the error wrapped in the Result.
     */
    suspend fun run(plugin: PluginInfo, request: PluginRunRequest): Result<List<PluginStream>>
}
