/*
 * Supplies a semantics block that gives a Today toggle a spoken label built from the catalog's
 * display name.
 */
package com.lorverix.app.ui.sources

import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription

import com.lorverix.app.domain.model.ManifestCatalog
import com.lorverix.app.domain.model.displayName

internal class TodayToggleSemantics(
    private val catalog: ManifestCatalog,
) : (SemanticsPropertyReceiver) -> Unit {
    override fun invoke(semantics: SemanticsPropertyReceiver) {
        // This differs from the Browse label only in its ending, so a catalog named News reads
        // Show News on Today.
        semantics.contentDescription = "Show " + catalog.displayName + " on Today"
    }
}
