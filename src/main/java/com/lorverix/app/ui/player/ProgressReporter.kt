package com.lorverix.app.ui.player

/**
 * Reports playback progress for a media item and episode.
 */
interface ProgressReporter {
  /**
   * Both positionMs and durationMs are in milliseconds, and the call suspends the caller's
   * coroutine.
   */
  suspend fun report(mediaId: String, episodeId: String?, positionMs: Long, durationMs: Long)
}
