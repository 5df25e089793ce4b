/*
 * Picks one stream in stages: it keeps enabled direct items that have a URL, filters by excluded
 * words, then filters by the size cap. A filter that would leave nothing is skipped. The remaining
 * items are ranked by score, then source order, then index.
 */
package com.lorverix.app.domain

import com.lorverix.app.data.repo.StreamItem
import com.lorverix.app.data.settings.AppSettings

object StreamPicker {

    fun pick(items: List<StreamItem>, s: AppSettings): StreamItem? {
        val direct = items.filter { it.enabled && it.kind == StreamKind.Direct && !it.url.isNullOrBlank() }
        if (direct.isEmpty()) return null

        val excluded = s.excludedWords.map { it.lowercase() }.filter { it.isNotBlank() }
        val nonExcluded = direct.filter { item -> excluded.none { text(item).contains(it) } }
        val pool = nonExcluded.ifEmpty { direct }

        val cap = s.maxSizeGb
        val withinSize = cap?.let { gb ->
            val limit = GB * gb
            // An item with no known size counts as zero bytes, so it passes any non-negative cap.
            pool.filter { (it.quality.sizeBytes ?: 0L) <= limit }
        }
        val candidates = if (withinSize.isNullOrEmpty()) pool else withinSize

        return candidates.sortedWith(
            compareByDescending<StreamItem> { score(it, s) }
                .thenBy { it.source.order }
                .thenBy { it.index },
        ).first()
    }

    private fun text(i: StreamItem): String =
        (i.displayName + " " + (i.detail ?: "")).lowercase()

    /**
     * One GB here is 2^30 bytes, so a cap of 2.5 gives a limit of 2,684,354,560 bytes.
     */
    private const val GB = 1_073_741_824.0

    /** 分辨率接近度、首选来源、首选语言词与 HDR 的加权得分。 */
    internal fun score(i: StreamItem, s: AppSettings): Int {
        val h = i.quality.resolution?.height ?: 0
        val target = s.preferredResolution.height
        // With a target of 1080, a height of 1080 scores 1000, 720 scores 464 and 2160 scores 292,
        // while an unknown height scores 0. With no target, 2160 scores 216.
        var sc = when {
            target == null -> h / 10
            h == target -> 1000
            h in 1 until target -> 500 - ((target - h) / 10)
            h > target -> 400 - ((h - target) / 10)
            else -> 0
        }
        if (s.preferredSourceId != null && i.source.id == s.preferredSourceId) sc += 300
        val t = text(i)
        // Each listed preferred word found in the text adds 60.
        sc += s.preferredLanguageWords.map { it.lowercase() }.filter { it.isNotBlank() }.count { t.contains(it) } * 60
        if (s.preferHdr && (i.quality.hdr || i.quality.dolbyVision || i.quality.hdr10Plus)) sc += 40
        return sc
    }
}
