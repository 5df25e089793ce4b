/*
 * Kinds of warning an install preview can carry. The two duplicate kinds carry the existing
 * Source, and TooManySources carries a count.
 */
package com.lorverix.app.data.repo

import com.lorverix.app.domain.model.Source

sealed interface InstallWarning {
    data class DuplicateUrl(val existing: Source) : InstallWarning
    data class DuplicateManifestId(val existing: Source) : InstallWarning
    data object ConfigurationRequired : InstallWarning
    data object InsecureHttp : InstallWarning
    data object Adult : InstallWarning
    data class TooManySources(val count: Int) : InstallWarning
}
