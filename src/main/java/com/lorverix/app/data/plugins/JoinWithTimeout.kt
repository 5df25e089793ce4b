package com.lorverix.app.data.plugins

import kotlinx.coroutines.Deferred
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Joins [job] but gives up after two seconds instead of waiting forever. Returns
 * whether the job finished within the timeout.
 */
internal class JoinWithTimeout(private val job: Deferred<Unit>) {
    /**
     * On timeout, only the join is cancelled and the job keeps running.
     */
    suspend fun awaitJoin(): Boolean =
        withTimeoutOrNull(2000L) { job.join(); true } ?: false
}
