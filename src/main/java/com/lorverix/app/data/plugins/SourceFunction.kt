package com.lorverix.app.data.plugins

import com.dokar.quickjs.QuickJs
import com.dokar.quickjs.binding.FunctionBinding
import com.dokar.quickjs.binding.JsObject
import com.dokar.quickjs.converter.canConvertReturnInternally
import com.dokar.quickjs.converter.typeOfInstance
import kotlin.reflect.typeOf

private class SourceFunction<R>(
    private val js: QuickJs
) : FunctionBinding {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(args: Array<out Any?>): Any? {
        val converter = js.typeConverters
        // A missing or non-string argument is passed on as null.
        val result = PluginModules.source(args.firstOrNull() as? String)
        // Results the engine can take directly skip the converter.
        if (canConvertReturnInternally(result)) {
            return result
        }
        return converter.convert(
            value = result,
            sourceType = typeOfInstance(converter, result),
            targetType = typeOf<JsObject>()
        )
    }
}
