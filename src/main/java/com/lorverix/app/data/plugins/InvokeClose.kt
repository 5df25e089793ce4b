/*
 * Calls close once from a suspending context; exceptions from it propagate.
 */
package com.lorverix.app.data.plugins

internal suspend fun invokeClose(close: () -> Unit) = close()
