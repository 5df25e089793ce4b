/*
 * Runs a suspending plugin block under a time cap and returns a Result instead of throwing;
 * timeouts become a Timeout-kind PluginRunException, cancellation is rethrown, and other
 * throwables are wrapped with a message built by describe.
 */
package com.lorverix.app.domain.plugins

import java.io.IOException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.concurrent.CancellationException
import javax.net.ssl.SSLException
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout

/** Caps a plugin run in time and turns raw throwables into readable errors. */
object PluginRunGuard {
    suspend fun <T> run(
        timeoutMs: Long = PluginLimits.RUN_TIMEOUT_MS,
        block: suspend () -> T,
    ): Result<T> = try {
        Result.success(withTimeout(timeoutMs) { block() })
    } catch (_: TimeoutCancellationException) {
        // Integer division truncates, so a 1500 ms cap reads as "1 seconds" and anything under
        // 1000 ms as "0 seconds".
        Result.failure(
            PluginRunException(
                "The plugin took longer than ${timeoutMs / 1_000} seconds and was stopped.",
                PluginRunException.Kind.Timeout,
            ),
        )
    } catch (e: CancellationException) {
        // This clause must follow the timeout one, since TimeoutCancellationException is itself a
        // CancellationException.
        throw e // never swallow cooperative cancellation
    } catch (e: PluginRunException) {
        // Passed through unchanged so its kind survives.
        Result.failure(e)
    } catch (t: Throwable) {
        Result.failure(PluginRunException(describe(t)))
    }

    fun describe(e: Throwable): String = when (e) {
        // Messages that already explain an unreachable or blocked host are passed through.
        is UnknownHostException -> e.message?.takeIf {
            // Any other lookup message, or none, falls back to the fixed DNS text.
            it.startsWith("Could not reach") || it.startsWith("blocked")
        }?.take(300) ?: "Could not reach the server (DNS lookup failed)."
        is SocketTimeoutException -> "The server did not answer in time."
        is SSLException ->
            "A secure connection could not be made (${e.message?.take(100) ?: "TLS error"})."
        is IOException -> "Network error: ${e.message?.take(200) ?: e.javaClass.simpleName}"
        else -> e.message?.take(300) ?: e.javaClass.simpleName
    }
}
