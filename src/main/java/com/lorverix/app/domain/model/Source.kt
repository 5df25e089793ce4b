/*
 * Pairs an installed manifest URL with its parsed manifest and status fields, and derives the
 * display name, URLs and flags each time they are read.
 */
package com.lorverix.app.domain.model

import com.lorverix.app.data.remote.AddonUrls

/** A source is a manifest URL the user has installed. */
data class Source(
    val id: Long,
    val manifestUrl: String,
    val manifest: Manifest,
    val enabled: Boolean,
    val order: Int,
    val installedAt: Long,
    val fetchedAt: Long,
    val lastError: String? = null,
    val lastErrorAt: Long? = null,
    val nameOverride: String? = null,
    /** True for sources imported from a plugin. */
    val isPlugin: Boolean = false,
) {
    /**
     * Prefers a non-blank override, then a non-blank manifest name, then the host.
     */
    val displayName: String
        get() = nameOverride?.takeIf { it.isNotBlank() } ?: manifest.name.takeIf { it.isNotBlank() } ?: host

    val baseUrl: String get() = AddonUrls.baseUrl(manifestUrl)

    val host: String get() = AddonUrls.host(manifestUrl)

    val isHttp: Boolean get() = manifestUrl.regionMatches(0, "http://", 0, 7, ignoreCase = true)

    val needsConfiguration: Boolean get() = manifest.behaviorHints.configurationRequired
}
