package com.lorverix.app.data.plugins

import com.dokar.quickjs.QuickJs
import com.dokar.quickjs.binding.FunctionBinding

internal class SourceFunction(
    private val js: QuickJs
) : FunctionBinding<Any?> {
    override fun invoke(args: Array<Any?>): Any? {
        // A missing or non-string argument is passed on as null. A string or null goes to the
        // engine as it is.
        return PluginModules.source(args.firstOrNull() as? String)
    }
}
