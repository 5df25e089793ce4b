package com.lorverix.app.data.plugins

import com.dokar.quickjs.QuickJs
import com.dokar.quickjs.binding.AsyncFunctionBinding
import com.dokar.quickjs.binding.JsObject
import com.dokar.quickjs.converter.canConvertReturnInternally
import com.dokar.quickjs.converter.typeOfInstance
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.coroutineScope
import kotlin.reflect.typeOf

/**
 * Async host function binding. Once [answered] is complete it replies with
 * [lateReply]; otherwise it races the session fetch against the answer while
 * the call is counted in [hostCalls].
 */
internal class AsyncHostFunction<R>(
    private val js: QuickJs,
    private val answered: CompletableDeferred<Unit>,
    private val lateReply: String,
    private val hostCalls: AtomicInteger,
    private val session: PluginHttp.Session,
) : AsyncFunctionBinding {
    override suspend fun invoke(args: Array<Any?>): Any? {
        val converters = js.typeConverters

        // After the answer has been given, calls get the late reply directly.
        val rawReply =
            if (answered.isCompleted) {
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

        // Return the value as is when the library converts it itself, otherwise
        // convert it to a JsObject.
        return if (rawReply.canConvertReturnInternally()) {
            rawReply
        } else {
            // The source type comes from the runtime instance; the target type is always JsObject.
            converters.convert(rawReply, converters.typeOfInstance(rawReply), typeOf<JsObject>())
        }
    }
}
