/*
 * Binds a catalog entry so that a toggle's new Boolean state goes to the view model's
 * setTodayVisible for that entry.
 */
package com.lorverix.app.ui.sources

import com.lorverix.app.domain.model.CatalogEntry

internal class TodayVisibleToggle(
    private val vm: SourceDetailViewModel,
    private val entry: CatalogEntry,
) : (Boolean) -> Unit {
    override fun invoke(visible: Boolean) {
        vm.setTodayVisible(entry, visible)
    }
}
