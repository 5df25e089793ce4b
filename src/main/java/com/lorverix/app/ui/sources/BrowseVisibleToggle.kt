/*
 * Holds a source and a catalog so that a toggle's Boolean change callback can pass both, with the
 * new state, to the view model's setBrowse.
 */
package com.lorverix.app.ui.sources

import com.lorverix.app.domain.model.ManifestCatalog
import com.lorverix.app.domain.model.Source

internal class BrowseVisibleToggle(
    private val vm: SourceDetailViewModel,
    private val source: Source,
    private val catalog: ManifestCatalog,
) : (Boolean) -> Unit {
    override fun invoke(visible: Boolean) {
        vm.setBrowse(source, catalog, visible)
    }
}
