/*
 * Opens a result as a reusable function object: it commits the view model's recent search, then
 * opens details with the catalog type and the group's source id.
 */
package com.lorverix.app.ui.search

import com.lorverix.app.data.repo.SearchGroup
import com.lorverix.app.domain.model.MetaPreview
import com.lorverix.app.ui.nav.Navigator

internal class OpenDetailsAction(
    private val vm: SearchViewModel,
    private val navigator: Navigator,
    private val m: MetaPreview,
    private val gt: String,
    private val g: SearchGroup,
) : () -> Unit {
    override fun invoke() {
        vm.commitRecent()
        navigator.openDetails(m, gt, g.entry.source.id)
    }
}
