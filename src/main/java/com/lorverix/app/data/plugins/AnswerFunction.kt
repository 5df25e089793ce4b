/*
 * Lets a plugin hand back its answer as a string. The first call that finds the shared Outcome
 * unset stores the result or an error there, and every call completes the answered signal.
 */
package com.lorverix.app.data.plugins

import com.dokar.quickjs.QuickJs
import com.dokar.quickjs.binding.FunctionBinding
import kotlinx.coroutines.CompletableDeferred

internal class AnswerFunction(
    private val js: QuickJs,
    private val outcome: QuickJsPluginRunner.Outcome,
    private val answered: CompletableDeferred<Unit>
) : FunctionBinding<Any?> {
    override fun invoke(args: Array<Any?>): Any? {
        // Once either field is set, later calls leave it unchanged but still complete answered.
        if (outcome.resolved == null && outcome.rejected == null) {
            val raw = args.firstOrNull() as? String
            when {
                raw == null -> outcome.rejected = "The plugin's answer could not be read."
                // A string of more than 4,000,000 characters is rejected, not stored. For example,
                // a 4,000,001-character answer becomes the size message.
                raw.length > 4_000_000 -> outcome.rejected = "The plugin's answer is larger than 4 MB."
                else -> outcome.resolved = raw
            }
        }
        answered.complete(Unit)
        return null
    }
}
