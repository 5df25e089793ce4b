package com.lorverix.app.data.plugins

import com.dokar.quickjs.QuickJs
import com.dokar.quickjs.binding.AsyncFunctionBinding
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.coroutineScope

/**
 * Async host function binding. Once [answered] is complete it replies with
 * [lateReply]; otherwise it races the session fetch against the answer while
 * the call is counted in [hostCalls].
 */
internal class AsyncHostFunction(
    private val js: QuickJs,
    private val answered: CompletableDeferred<Unit>,
    private val lateReply: String,
    private val hostCalls: AtomicInteger,
    private val session: PluginHttp.Session,
) : AsyncFunctionBinding<Any?> {
    override suspend fun invoke(args: Array<Any?>): Any? {
        // After the answer has been given, calls get the late reply directly. A string goes to the
        // engine as it is.
        return if (answered.isCompleted) {
            lateReply
        } else {
            // Only calls that actually race are counted; the finally lowers the count even on
            // failure or cancellation.
            hostCalls.incrementAndGet()
            try {
                // coroutineScope gives the race its own child scope, so this returns only
                // after both children finish or are cancelled.
                coroutineScope { raceCallAndAnswer(session, args, answered, lateReply) }
            } finally {
                hostCalls.decrementAndGet()
            }
        }
    }
}
