package com.lorverix.app.data.plugins

import com.dokar.quickjs.QuickJs
import com.lorverix.app.domain.plugins.PluginContract
import com.lorverix.app.domain.plugins.PluginInfo
import com.lorverix.app.domain.plugins.PluginLimits
import com.lorverix.app.domain.plugins.PluginRunException
import com.lorverix.app.domain.plugins.PluginRunGuard
import com.lorverix.app.domain.plugins.PluginRunRequest
import com.lorverix.app.domain.plugins.PluginRunner
import com.lorverix.app.domain.plugins.PluginStream
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Runs a plugin by invoking its exported `getStreams` function inside a QuickJS engine on a
 * dedicated background thread. The engine's lifetime is tied to that thread, so
 * no native call races across two threads.
 */
class QuickJsPluginRunner(
    private val http: PluginHttp,
    /** Returns the plugin's current script. */
    private val loadScript: suspend (PluginInfo) -> String,
    /** Wall-clock budget for the call. */
    private val timeoutMs: Long = PluginLimits.RUN_TIMEOUT_MS,
) : PluginRunner {

    override val runnable: Boolean = true

    override suspend fun run(plugin: PluginInfo, request: PluginRunRequest): Result<List<PluginStream>> =
        PluginRunGuard.run(timeoutMs) { execute(plugin, request) }

    private suspend fun execute(
        plugin: PluginInfo,
        request: PluginRunRequest,
    ): List<PluginStream> {
        val script = loadScript(plugin)
        val session = http.newSession()
        val outcome = Outcome()
        val settled = CompletableDeferred<Unit>()

        // A dedicated background thread; the QuickJS engine lives on it.
        val executor = Executors.newSingleThreadExecutor { task ->
            Thread(null, task, "lorverix-plugin", 4L * 1024 * 1024).apply { isDaemon = true }
        }
        val dispatcher = executor.asCoroutineDispatcher()

        val scope = CoroutineScope(SupervisorJob() + dispatcher)
        val inFlight = AtomicInteger()

        val js = try {
            QuickJs.create(dispatcher)
        } catch (e: Throwable) {
            // Shut the executor down here, or its thread would stay alive after the failed start.
            executor.shutdown()
            throw PluginRunException("The script engine could not start: ${e.message ?: e.javaClass.simpleName}")
        }

        val job = scope.async {
            // Bindings, prelude, the plugin script and the getStreams invocation. The answer comes
            // back through the outcome; fetches and timers count in inFlight.
            QuickJsPluginRunnerExecuteJob1(js, script, request, outcome, settled, inFlight, session).run()
        }

        // Wait for the call to settle. While nothing is in flight, allow 150ms of
        // quiet in 10ms steps before giving up; any in-flight work resets the wait.
        val runError = try {
            // This only waits for the script to be evaluated. The promise settles later, which the
            // `settled` signal tracks.
            job.await()
            var quietMs = 0
            while (!settled.isCompleted) {
                if (inFlight.get() == 0) {
                    // Give up after 15 idle polls, about 150ms, with no fetch pending. A pending
                    // fetch resets the count.
                    if (quietMs >= 150) break
                    quietMs += 10
                } else {
                    quietMs = 0
                }
                delay(10L)
            }
            if (!settled.isCompleted) {
                // Diagnosis runs through the scope because the engine is bound to its own
                // dispatcher thread.
                scope.async { evaluateDiagnostics(js) }
                    .await()
                    .let { outcome.diagnosis = it }
            }
            null
        } catch (e: Throwable) {
            e
        }

        // Cancel the job and wait for it to wind down. If it did, close the engine off
        // the caller's thread; otherwise close it on an expendable thread so a hung
        // plugin can't block the caller. A captured error is rethrown afterwards.
        val closeAll: () -> Unit = {
            runCatching { js.close() }
            runCatching { executor.shutdownNow() }
        }
        job.cancel()
        // NonCancellable lets cleanup finish even when the caller has already been cancelled.
        val settledCleanly = withContext(NonCancellable) { JoinWithTimeout(job).awaitJoin() }
        // Close inline only when the job wound down and either nothing failed or the job finished.
        // Otherwise a daemon thread closes the engine, so a hung plugin can't block the caller.
        if (settledCleanly && (runError == null || job.isCompleted)) {
            withContext(NonCancellable + Dispatchers.IO) { runCatching { invokeClose(closeAll) } }
        } else {
            Thread(closeAll, "lorverix-plugin-close").apply { isDaemon = true }.start()
        }
        // The captured error is rethrown only after cleanup has been started.
        if (runError != null) throw runError

        // A rejection wins over any resolved value.
        outcome.rejected?.let { throw PluginRunException(it) }
        val resultJson = outcome.resolved
            ?: throw PluginRunException(outcome.diagnosis ?: "The plugin finished without returning a result.")
        return PluginContract.parseResult(resultJson, plugin.name).getOrThrow()
    }

    internal class Outcome {
        /**
         * These are written on the engine thread and read on the caller's thread.
         */
        @Volatile var resolved: String? = null
        @Volatile var rejected: String? = null
        @Volatile var diagnosis: String? = null
    }
}
