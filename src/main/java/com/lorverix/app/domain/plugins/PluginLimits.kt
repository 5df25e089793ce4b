/*
 * Compile-time constants visible within the module; PluginContract.parseResult reads MAX_STREAMS
 * from here.
 */
package com.lorverix.app.domain.plugins

/**
 * The limits that bound a plugin run.
 */
internal object PluginLimits {
    const val MAX_SCRIPT_BYTES: Long = 2L * 1024 * 1024      // 2 MiB
    const val MAX_RESPONSE_BYTES: Long = 5L * 1024 * 1024    // 5 MiB
    const val REQUEST_TIMEOUT_MS: Long = 15_000L
    const val MAX_REQUESTS: Int = 30
    const val MAX_REQUEST_BODY_BYTES: Long = 1L * 1024 * 1024 // 1 MiB
    /**
     * parseResult stops once this many streams are accepted; entries skipped for a missing or
     * disallowed url do not count toward it.
     */
    const val MAX_STREAMS: Int = 100
    const val MAX_LOG_LINES: Int = 50
    const val RUN_TIMEOUT_MS: Long = 20_000L
    const val MAX_TIMER_MS: Long = 5_000L
    const val MEMORY_BYTES: Long = 48L * 1024 * 1024         // 48 MiB
    const val STACK_BYTES: Long = 1L * 1024 * 1024
}
