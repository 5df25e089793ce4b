/*
 * Waits delayMs while refreshing the controller's seconds countdown, then prepares the player
 * again.
 */
package com.lorverix.app.ui.player

import kotlinx.coroutines.delay

internal suspend fun retryAfterDelay(delayMs: Long, controller: PlayerController) {
    var remaining = delayMs
    while (remaining > 0) {
        // Round the remaining time up to whole seconds.
        controller.reconnectSecondsLeft = ((remaining + 999) / 1000).toInt()
        // E.g. 1200 ms shows 2, then 700 shows 1, then 200 shows 1, then prepare runs.
        val step = minOf(remaining, 500L)
        delay(step)
        remaining -= step
    }
    controller.player.prepare()
}
