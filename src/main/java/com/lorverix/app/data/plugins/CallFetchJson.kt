package com.lorverix.app.data.plugins

/**
 * Fetches using the first argument, or an empty string when it is missing or not
 * a string. Exceptions are not caught.
 */
internal suspend fun callFetchJson(session: PluginHttp.Session, args: Array<Any?>): String =
    session.fetchJson(args.firstOrNull() as? String ?: "")
