package com.lorverix.app.ui.player.logic

import java.util.Locale

/**
 * Read-only snapshot of stats-for-nerds values surfaced by the player's
 * stats overlay.
 */
data class PlaybackStats(
  /** Decoded video dimensions; 0 when unknown. */
  val width: Int = 0,
  val height: Int = 0,
  /** Video stream bitrate in bits/sec, or 0 if unknown. */
  val videoBitrate: Int = 0,
  /** Frame rate (fps), or 0 when unknown. */
  val frameRate: Float = 0f,
  /** Video / audio codec names, or null when unknown. */
  val videoCodec: String? = null,
  val audioCodec: String? = null,
  /** Number of dropped frames. */
  val droppedFrames: Int = 0,
  /** Media buffered ahead of the current position, in ms. */
  val bufferAheadMs: Long = 0L,
  /** Measured network throughput in bits/sec, or 0 while measuring. */
  val bandwidthBps: Long = 0L,
) {
  /** Human-readable `(label, value)` rows for the overlay. */
  fun lines(): List<Pair<String, String>> = buildList {
    add(
      "Resolution" to if (width > 0 && height > 0) {
        buildString {
          append("${width}x$height")
          if (frameRate > 0f) append(" @ ${formatFps(frameRate)} fps")
        }
      } else {
        "unknown"
      },
    )
    add(
      "Video" to buildString {
        append(videoCodec ?: "unknown")
        // A zero bitrate is left out rather than shown as "0 bps".
        if (videoBitrate > 0) append(" · ${formatBitrate(videoBitrate.toLong())}")
      },
    )
    add("Audio" to (audioCodec ?: "unknown"))
    add("Dropped frames" to droppedFrames.toString())
    // Locale.US keeps the decimal point fixed regardless of device locale, e.g. 1 500 ms → "1.5
    // s".
    add("Buffer ahead" to String.format(Locale.US, "%.1f s", bufferAheadMs / 1000.0))
    add("Network" to if (bandwidthBps > 0) formatBitrate(bandwidthBps) else "measuring")
  }

  companion object {
    fun formatBitrate(bps: Long): String = when {
      // 2 500 000 → "2.5 Mbps" with one decimal.
      bps >= 1_000_000 -> String.format(Locale.US, "%.1f Mbps", bps / 1_000_000.0)
      // Integer division truncates, so 1 999 → "1 kbps" and 999 999 → "999 kbps".
      bps >= 1_000 -> "${bps / 1_000} kbps"
      else -> "$bps bps"
    }
    /**
     * Whole rates print without decimals (30.0 → "30"), others with two (29.97 → "29.97").
     */
    fun formatFps(fps: Float): String =
      if (fps == fps.toInt().toFloat()) fps.toInt().toString()
      else String.format(Locale.US, "%.2f", fps)
  }
}
