/*
 * Opens a preview's details using the entry's catalog type and source id rather than the preview's
 * own type.
 */
package com.lorverix.app.ui.browse

import com.lorverix.app.domain.model.CatalogEntry
import com.lorverix.app.domain.model.MetaPreview
import com.lorverix.app.ui.nav.Navigator

internal class OpenDetailsAction(
    private val navigator: Navigator,
    private val preview: MetaPreview,
    private val entry: CatalogEntry,
) : () -> Unit {
    override fun invoke() = navigator.openDetails(preview, entry.catalog.type, entry.source.id)
}
