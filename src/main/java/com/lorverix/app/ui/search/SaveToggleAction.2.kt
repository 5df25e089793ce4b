package com.lorverix.app.ui.search

import com.lorverix.app.domain.model.MetaPreview

/**
 * Toggles the saved state of a poster.
 */
internal class SaveToggleAction(
    private val vm: SearchViewModel,
    private val m: MetaPreview,
    private val gt: String,
) : () -> Unit { override fun invoke() { vm.toggleSave(m, gt) } }
