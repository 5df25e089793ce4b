package com.lorverix.app.data.plugins

import com.dokar.quickjs.QuickJs
import com.dokar.quickjs.converter.typeOfInstance
import kotlin.reflect.typeOf

private class EvaluatedValueConverter3(
    private val js: QuickJs
) : (Any) -> Any? {
    /**
     * This converts an engine value, using the value's own runtime type as the source type.
     */
    override fun invoke(it: Any): Any? {
        return js.typeConverters.convert(
            value = it,
            sourceType = typeOfInstance(js.typeConverters, it),
            targetType = typeOf<Any?>()
        )
    }
}
