package com.lorverix.app.domain.plugins

/**
 * A runner that never runs plugins: it reports itself as not runnable and
 * every run yields an empty list of streams.
 */
object NoopPluginRunner : PluginRunner {
    override val runnable: Boolean = false

    /**
     * Returns success with no streams, never a failure.
     */
    override suspend fun run(
        plugin: PluginInfo,
        request: PluginRunRequest,
    ): Result<List<PluginStream>> = Result.success(emptyList())
}
