package com.lorverix.app.data.plugins

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.selects.select

/**
 * The call and the answer, whichever settles first. Both `Deferred`s are
 * cancelled in `finally`, so the losing one does not keep running.
 */
internal suspend fun CoroutineScope.raceCallAndAnswer(
    session: PluginHttp.Session,
    args: Array<Any?>,
    answered: CompletableDeferred<Unit>,
    lateReply: String,
): String {
    val callJob = async { callFetchJson(session, args) }
    val answerJob = async { awaitAnswer(answered, lateReply) }
    try {
        // Whichever Deferred completes first wins; a fetch exception is rethrown here.
        return select {
            callJob.onAwait { awaitCallResult(it) }
            answerJob.onAwait { awaitLateResult(it) }
        }
    } finally {
        // Cancelling the loser lets the enclosing coroutineScope return without waiting for it.
        callJob.cancel()
        answerJob.cancel()
    }
}
