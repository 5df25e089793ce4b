package com.lorverix.app.data.plugins

/** Passes the awaited call result through `select` unchanged. */
internal suspend fun awaitCallResult(s: String): String = s
