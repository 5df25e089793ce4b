package com.lorverix.app.ui.search

import com.lorverix.app.domain.model.MetaPreview

/** Per-result save/remove toggle; toggles the saved state of a poster. */
internal class SaveToggleAction(
    private val vm: SearchViewModel,
    private val preview: MetaPreview,
    private val fallbackType: String,
) : () -> Unit {
    override fun invoke() {
        // One call both saves and removes; the view model picks which.
        vm.toggleSave(preview, fallbackType)
    }
}
