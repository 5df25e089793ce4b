/*
 * A callback that applies one option of a catalog extra to the view model, keyed by the extra's
 * name.
 */
package com.lorverix.app.ui.browse

import com.lorverix.app.domain.model.CatalogExtra

internal class SelectExtraAction(
    private val viewModel: BrowseViewModel,
    private val extra: CatalogExtra,
    private val option: String,
) : () -> Unit {
    override fun invoke() = viewModel.selectExtra(extra.name, option)
}
