/*
 * Holds a fetched manifest with its install warnings. existing takes the Source from the first
 * duplicate-URL or duplicate-id warning, so isDuplicate is true when either is present.
 * requiresExtraConfirmation is true for plain-HTTP or adult warnings.
 */
package com.lorverix.app.data.repo

import com.lorverix.app.domain.model.Manifest
import com.lorverix.app.domain.model.Source

data class InstallPreview(
    val manifestUrl: String,
    val manifest: Manifest,
    val rawJson: String,
    val host: String,
    val warnings: List<InstallWarning>,
) {
    val existing: Source? get() = warnings.firstNotNullOfOrNull {
        when (it) {
            is InstallWarning.DuplicateUrl -> it.existing
            is InstallWarning.DuplicateManifestId -> it.existing
            else -> null
        }
    }
    val isDuplicate: Boolean get() = existing != null
    val requiresExtraConfirmation: Boolean get() = warnings.any { it is InstallWarning.InsecureHttp || it is InstallWarning.Adult }
}
