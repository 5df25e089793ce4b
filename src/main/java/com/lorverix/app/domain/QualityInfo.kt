/*
 * Holds optional stream quality metadata and turns it into ordered badge labels, with byte sizes
 * shown in binary GB or MB.
 */
package com.lorverix.app.domain

import java.util.Locale

/**
 * Quality metadata of a stream. Every field is optional.
 */
data class QualityInfo(
    val resolution: Resolution? = null,
    val hdr: Boolean = false,
    val hdr10Plus: Boolean = false,
    val dolbyVision: Boolean = false,
    val codec: VideoCodec? = null,
    val audio: List<String> = emptyList(),
    val channels: String? = null,
    val source: String? = null,
    val sizeBytes: Long? = null,
    val seeds: Int? = null,
    val releaseGroup: String? = null,
    val languageFlags: List<String> = emptyList(),
) {
    /** Pre-composed badge labels renderable as chips. */
    fun getBadges(): List<String> = buildList {
        resolution?.let { add(it.label) }
        if (dolbyVision) add("Dolby Vision")
        // HDR10+ takes precedence, so at most one HDR badge appears even when both flags are set.
        when {
            hdr10Plus -> add("HDR10+")
            hdr -> add("HDR")
        }
        codec?.let { add(it.label) }
        // Only the first audio entry becomes a badge, and languageFlags, seeds and releaseGroup
        // never do.
        audio.firstOrNull()?.let(::add)
        channels?.let(::add)
        source?.let(::add)
        sizeBytes?.let { add(formatSize(it)) }
    }

    companion object {
        fun formatSize(bytes: Long): String {
            val gb = bytes / 1_073_741_824.0
            // Sizes of at least 1 GiB show one decimal, so 1,610,612,736 bytes gives "1.5 GB".
            // Smaller sizes show whole MB, so 524,288,000 gives "500 MB".
            return if (gb >= 1) "%.1f GB".format(Locale.US, gb) else "%.0f MB".format(Locale.US, bytes / 1_048_576.0)
        }
    }
}
