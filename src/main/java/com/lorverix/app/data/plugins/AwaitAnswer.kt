package com.lorverix.app.data.plugins

import kotlinx.coroutines.CompletableDeferred

/**
 * If answered completes exceptionally, await rethrows that exception instead of returning.
 */
internal suspend fun awaitAnswer(answered: CompletableDeferred<Unit>, lateReply: String): String {
    answered.await() // resolves with the late reply once the answer has been given
    return lateReply
}
