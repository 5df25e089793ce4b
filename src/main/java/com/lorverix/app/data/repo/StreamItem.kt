package com.lorverix.app.data.repo

import com.lorverix.app.domain.QualityInfo
import com.lorverix.app.domain.StreamKind
import com.lorverix.app.domain.model.Source
import com.lorverix.app.domain.model.Stream

/**
 * A single stream of a source, with its display data.
 */
data class StreamItem(
    val source: Source,
    val stream: Stream,
    val index: Int,
    val kind: StreamKind,
    val quality: QualityInfo,
    /** Whether the item can be played; otherwise [disabledReason] may tell why. */
    val enabled: Boolean,
    val disabledReason: String?,
    val displayName: String,
    val detail: String?,
) {
    /**
     * Computed on each read, e.g. source id "s1" with index 2 gives "s1:2".
     */
    val key: String get() = "${source.id}:$index" // Distinguish resources from different sources

    /**
     * Both read straight from stream, so they always match it.
     */
    val url: String get() = stream.url
    val requestHeaders: Map<String, String> get() = stream.requestHeaders
}
