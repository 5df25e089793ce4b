/*
 * Supplies a reusable semantics block that gives a Browse toggle an accessibility label built from
 * the catalog's display name.
 */
package com.lorverix.app.ui.sources

import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription

import com.lorverix.app.domain.model.ManifestCatalog
import com.lorverix.app.domain.model.displayName

internal class BrowseToggleSemantics(
    private val catalog: ManifestCatalog,
) : (SemanticsPropertyReceiver) -> Unit {
    override fun invoke(semantics: SemanticsPropertyReceiver) {
        // For a catalog whose displayName is News, screen readers announce Show News in Browse.
        semantics.contentDescription = "Show " + catalog.displayName + " in Browse"
    }
}
