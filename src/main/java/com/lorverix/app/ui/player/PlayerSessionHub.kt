package com.lorverix.app.ui.player

import android.content.Context
import android.content.Intent
import androidx.media3.session.MediaSession

/**
 * Single handoff point for the player's [MediaSession]; [PlayerService] exposes
 * whatever session is published here.
 */
object PlayerSessionHub {
  /**
   * Volatile so the service sees the session published from another thread.
   */
  @Volatile var session: MediaSession? = null
    private set

  /** Publishes [s] and starts [PlayerService]. */
  fun publish(ctx: Context, s: MediaSession) {
    session = s
    // startService can throw when the app is in the background, and that failure is swallowed.
    runCatching { ctx.startService(Intent(ctx, PlayerService::class.java)) }
  }

  /** Clears the session and stops the service, only if the session is still [s]. */
  fun clear(ctx: Context, s: MediaSession) {
    // The identity check stops a clear for an older session from dropping a newer one.
    if (session !== s) return
    session = null
    runCatching { ctx.stopService(Intent(ctx, PlayerService::class.java)) }
  }

  /** Stops the service without touching the session. */
  fun stop(ctx: Context) {
    runCatching { ctx.stopService(Intent(ctx, PlayerService::class.java)) }
  }
}
