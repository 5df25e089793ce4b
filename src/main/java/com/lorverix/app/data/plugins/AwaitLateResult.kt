/*
 * Returns its argument unchanged; the select race passes the late reply through it.
 */
package com.lorverix.app.data.plugins

internal suspend fun awaitLateResult(s: String): String = s
