package com.lorverix.app.data.repo

/**
 * Outcome of testing a plugin source.
 *
 * - [ok]: whether the test succeeded.
 * - [streamCount]: number of streams the plugin returned.
 * - [error]: failure reason, if any.
 * - [elapsedMs]: wall time of the test.
 */
data class PluginTestResult(
    val ok: Boolean,
    val streamCount: Int,
    val error: String?,
    val elapsedMs: Long,
)
