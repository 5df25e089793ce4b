package com.lorverix.app.ui.browse

import com.lorverix.app.domain.model.MetaPreview

/**
 * Wraps the view model's save toggle as a callback that takes a preview.
 */
internal class ToggleSaveHandler(
    private val vm: TypePageViewModel,
) : (MetaPreview) -> Unit {
    override fun invoke(meta: MetaPreview) {
        vm.toggleSave(meta)
    }
}
