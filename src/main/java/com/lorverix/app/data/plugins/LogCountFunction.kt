package com.lorverix.app.data.plugins

import com.dokar.quickjs.QuickJs
import com.dokar.quickjs.binding.FunctionBinding
import java.util.concurrent.atomic.AtomicInteger

/**
 * This counts each log call from the plugin and ignores every argument. It returns null.
 */
internal class LogCountFunction(
    private val js: QuickJs,
    private val logs: AtomicInteger
) : FunctionBinding<Any?> {
    override fun invoke(args: Array<Any?>): Any? {
        logs.incrementAndGet() // count only — message content is never read
        return null
    }
}
