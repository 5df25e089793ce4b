/*
 * Hosts, as a media session service, only the session published in PlayerSessionHub. On create and
 * on each start command, sync matches the service's sessions to the hub: it removes any other
 * session, adds the hub's session once, and stops the service when the hub holds none.
 */
package com.lorverix.app.ui.player

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.media3.session.MediaSession
import androidx.media3.session.MediaSessionService

class PlayerService : MediaSessionService() {
  override fun onGetSession(controllerInfo: MediaSession.ControllerInfo) =
    PlayerSessionHub.session

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    sync()
    return super.onStartCommand(intent, flags, startId)
  }

  override fun onCreate() {
    super.onCreate()
    sync()
  }

  private fun sync() {
    val s = PlayerSessionHub.session
    // Loops over a copy, so removing sessions cannot affect the iteration.
    val active = sessions.toList()
    for (existing in active) {
      if (existing !== s) removeSession(existing)
    }
    if (s == null) {
      stopSelf()
    } else if (sessions.none { it === s }) {
      addSession(s)
    }
  }

  override fun onTaskRemoved(rootIntent: Intent?) {
    // Swiping the app's task away pauses playback before the service stops.
    PlayerSessionHub.session?.player?.pause()
    stopSelf()
  }

  companion object {
    /** PendingIntent that opens the app's launch activity, or null if the package has none. */
    fun sessionActivity(ctx: Context): PendingIntent? {
      val intent = ctx.packageManager.getLaunchIntentForPackage(ctx.packageName)
        ?: return null
      return PendingIntent.getActivity(
        ctx,
        0,
        intent,
        PendingIntent.FLAG_UPDATE_CURRENT or
          PendingIntent.FLAG_IMMUTABLE,
      )
    }
  }
}
