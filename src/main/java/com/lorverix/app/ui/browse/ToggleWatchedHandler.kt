package com.lorverix.app.ui.browse

import com.lorverix.app.data.repo.HomeRow
import com.lorverix.app.domain.model.MetaPreview

/**
 * Wraps watched toggling as a preview callback, passing the fixed row's catalog type along with
 * each preview.
 */
internal class ToggleWatchedHandler(
    private val vm: TypePageViewModel,
    private val row: HomeRow,
) : (MetaPreview) -> Unit {
    override fun invoke(meta: MetaPreview) {
        vm.toggleWatched(meta, row.entry.catalog.type)
    }
}
