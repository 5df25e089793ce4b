package com.lorverix.app.data.plugins

import com.dokar.quickjs.QuickJs

/**
 * Evaluates `__lorverixDiag()` and returns its string result, or `null` when the
 * evaluation or the conversion fails.
 */
internal suspend fun evaluateDiagnostics(js: QuickJs): String? =
    runCatching {
        // Any throwable, including cancellation, becomes null rather than propagating.
        js.evaluate<String?>("__lorverixDiag()", "diag.js")
    }.getOrNull()
