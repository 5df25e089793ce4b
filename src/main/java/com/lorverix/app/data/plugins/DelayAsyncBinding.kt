/*
 * Gives plugins an async wait capped at PluginLimits.MAX_TIMER_MS. The wait is counted in
 * hostCalls while it runs and ends early once the shared answered signal completes.
 */
package com.lorverix.app.data.plugins

import com.dokar.quickjs.QuickJs
import com.dokar.quickjs.binding.AsyncFunctionBinding
import com.lorverix.app.domain.plugins.PluginLimits
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.delay

internal class DelayAsyncBinding(
    private val js: QuickJs,
    private val hostCalls: AtomicInteger,
    private val answered: CompletableDeferred<Unit>
) : AsyncFunctionBinding<Any?> {
    override suspend fun invoke(args: Array<Any?>): Any? {
        // Missing arguments, non-numbers and negative values become 0, so no wait happens. toLong
        // drops any fraction.
        val ms = (args.firstOrNull() as? Number)?.toLong()?.coerceIn(0L, PluginLimits.MAX_TIMER_MS) ?: 0L
        hostCalls.incrementAndGet()
        try {
            // Sleep in short steps so an early answer cuts the wait short.
            var left = ms
            while (left > 0 && !answered.isCompleted) {
                // For example, 60 ms runs as steps of 25, 25 and 10 ms.
                val step = minOf(left, 25L)
                delay(step)
                left -= step
            }
        } finally {
            // Decrementing in finally keeps the count balanced even when cancellation interrupts
            // delay.
            hostCalls.decrementAndGet()
        }
        return null
    }
}
