package com.lorverix.app.domain

import kotlin.ranges.coerceIn

/**
 * One offline-download row. Pure & Android-free.
 */
data class DownloadItem(
    /** Stable key: "type|titleId|videoId". */
    val key: String,
    val title: String,
    /** Total size, or null when unknown. */
    val sizeBytes: Long?,
    val state: DownloadState = DownloadState.Queued,
    /** Bytes downloaded so far. */
    val downloadedBytes: Long = 0L,
    /** Enqueue time. */
    val queuedAt: Long = 0L,
    val error: String? = null,
) {
    val isActive: Boolean get() = state == DownloadState.Running

    /** Queued or Paused. */
    val isPending: Boolean get() = state == DownloadState.Queued || state == DownloadState.Paused

    /**
     * Null when the size is unknown or not positive. Otherwise it is clamped to 0..1, so 50 of 200
     * bytes gives 0.25.
     */
    val fraction: Float?
        get() = sizeBytes?.takeIf { it > 0 }
            ?.let { (downloadedBytes.toDouble() / it).coerceIn(0.0, 1.0).toFloat() }

    companion object {
        /**
         * Builds the "type|titleId|videoId" form expected in [DownloadItem.key], so keys built
         * here and elsewhere match.
         */
        fun key(type: String, titleId: String, videoId: String): String = "$type|$titleId|$videoId"
    }
}
