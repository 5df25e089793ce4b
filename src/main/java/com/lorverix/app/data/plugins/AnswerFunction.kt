package com.lorverix.app.data.plugins

import com.dokar.quickjs.QuickJs
import com.dokar.quickjs.binding.FunctionBinding
import com.dokar.quickjs.binding.JsObject
import com.dokar.quickjs.converter.canConvertReturnInternally
import com.dokar.quickjs.converter.typeOfInstance
import kotlin.reflect.typeOf
import kotlinx.coroutines.CompletableDeferred

private class AnswerFunction<R>(
    private val js: QuickJs,
    private val outcome: QuickJsPluginRunner.Outcome,
    private val answered: CompletableDeferred<Unit>
) : FunctionBinding {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(args: Array<out Any?>): Any? {
        val converter = js.typeConverters
        // The first answer or failure wins. Any later call leaves the outcome unchanged.
        if (outcome.resolved == null && outcome.rejected == null) {
            val raw = args.firstOrNull() as? String
            when {
                raw == null -> outcome.rejected = "The plugin's answer could not be read."
                // The limit counts UTF-16 characters, not bytes.
                raw.length > 4_000_000 -> outcome.rejected = "The plugin's answer is larger than 4 MB."
                else -> outcome.resolved = raw
            }
        }
        // This runs even when the outcome was already set. Completing again is a no-op, and
        // waiters such as the delay loop stop early.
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
