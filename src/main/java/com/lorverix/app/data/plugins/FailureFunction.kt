/*
 * Lets a plugin report failure: it records the message in the shared Outcome unless a result or
 * error is already set, then completes answered.
 */
package com.lorverix.app.data.plugins

import com.dokar.quickjs.QuickJs
import com.dokar.quickjs.binding.FunctionBinding
import kotlinx.coroutines.CompletableDeferred

internal class FailureFunction(
    private val js: QuickJs,
    private val outcome: QuickJsPluginRunner.Outcome,
    private val answered: CompletableDeferred<Unit>
) : FunctionBinding<Any?> {
    override fun invoke(args: Array<Any?>): Any? {
        if (outcome.resolved == null && outcome.rejected == null) {
            // Messages are cut to 300 characters. A missing or non-string argument gives the
            // default text.
            outcome.rejected = (args.firstOrNull() as? String)?.take(300) ?: "The plugin failed."
        }
        answered.complete(Unit)
        return null
    }
}
