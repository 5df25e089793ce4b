package com.lorverix.app.data.plugins

import com.dokar.quickjs.QuickJs
import com.dokar.quickjs.binding.FunctionBinding
import com.dokar.quickjs.binding.JsObject
import com.dokar.quickjs.converter.canConvertReturnInternally
import com.dokar.quickjs.converter.typeOfInstance
import kotlin.reflect.typeOf
import kotlinx.coroutines.CompletableDeferred

private class FailureFunction<R>(
    private val js: QuickJs,
    private val outcome: QuickJsPluginRunner.Outcome,
    private val answered: CompletableDeferred<Unit>
) : FunctionBinding {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(args: Array<out Any?>): Any? {
        val converter = js.typeConverters
        // Only the first answer or failure is recorded.
        if (outcome.resolved == null && outcome.rejected == null) {
            // The message is cut to 300 characters. A missing or non-string argument gets the
            // default text.
            outcome.rejected = (args.firstOrNull() as? String)?.take(300) ?: "The plugin failed."
        }
        // This wakes waiters even if an answer came first.
        answered.complete(Unit)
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
