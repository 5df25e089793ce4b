package com.lorverix.app.data.plugins

import com.dokar.quickjs.QuickJs
import com.dokar.quickjs.binding.FunctionBinding
import com.dokar.quickjs.binding.JsObject
import com.dokar.quickjs.converter.canConvertReturnInternally
import com.dokar.quickjs.converter.typeOfInstance
import java.util.concurrent.atomic.AtomicInteger
import kotlin.reflect.typeOf

/**
 * This counts each log call from the plugin and ignores every argument. It returns null, or
 * whatever the converter makes of null.
 */
private class LogCountFunction<R>(
    private val js: QuickJs,
    private val logs: AtomicInteger
) : FunctionBinding {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(args: Array<out Any?>): Any? {
        val converter = js.typeConverters
        logs.incrementAndGet() // count only — message content is never read
        if (canConvertReturnInternally(null)) {
            return null
        }
        return converter.convert(
            value = null,
            sourceType = typeOfInstance(converter, null),
            targetType = typeOf<JsObject>()
        )
    }
}
