package com.lorverix.app.ui.player.logic

/**
 * The playback-service and notification-permission decisions, as code rather
 * than as Android branches scattered through an Activity.
 */
object BackgroundAudio {

    /**
     * Whether to ask for the notification permission. Before API 33
     * POST_NOTIFICATIONS does not exist and is granted at install, so there is
     * nothing to ask; otherwise ask once, and only if it is not yet granted.
     */
    fun shouldRequestNotificationPermission(sdkInt: Int, granted: Boolean, askedBefore: Boolean): Boolean =
        sdkInt >= 33 && !granted && !askedBefore

    /**
     * `true` to keep the player playing through onStop() while it is playing,
     * unless the activity is finishing.
     */
    fun keepPlayingOnStop(isPlaying: Boolean, finishing: Boolean): Boolean =
        isPlaying && !finishing
}
