/*
 * Models an API outcome as either a value or an error carrying a code, a message, an HTTP status
 * and an optional retry delay.
 */
package com.lorverix.app.data.account

sealed interface ApiResult<out T> {
    data class Ok<T>(val value: T) : ApiResult<T>
    data class Err(
        val code: String,
        val message: String,
        val http: Int = 0,
        val retryAfterSec: Int? = null,
    ) : ApiResult<Nothing> {
        /**
         * A 401 with code invalid_credentials is a rejected login, not a lost session. An http of
         * 0, which is the default, is reported as offline.
         */
        val unauthenticated: Boolean get() = http == 401 && code != "invalid_credentials"
        val offline: Boolean get() = http == 0
    }
}
