package com.lorverix.app.ui.home

import com.lorverix.app.data.repo.HomeRow
import com.lorverix.app.domain.model.MetaPreview

/** Toggles whether a preview is saved, using the type of its row's catalog. */
private class SaveToggle(
    private val vm: TodayViewModel,
    private val row: HomeRow,
) : (MetaPreview) -> Unit {
    override fun invoke(preview: MetaPreview) {
        // The type comes from the row's catalog, not from the preview itself.
        vm.toggleSave(preview, row.entry.catalog.type)
    }
}
