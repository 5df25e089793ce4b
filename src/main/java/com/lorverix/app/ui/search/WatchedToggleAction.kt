/*
 * A function object that toggles a preview's watched state through the view model's actions,
 * passing the catalog type.
 */
package com.lorverix.app.ui.search

import com.lorverix.app.domain.model.MetaPreview

internal class WatchedToggleAction(
    private val vm: SearchViewModel,
    private val m: MetaPreview,
    private val gt: String,
) : () -> Unit { override fun invoke() { vm.actions.toggleWatched(m, gt) } }
