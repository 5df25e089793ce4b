/*
 * A callback that asks the view model to toggle the watched state of the given preview.
 */
package com.lorverix.app.ui.browse

import com.lorverix.app.domain.model.MetaPreview

internal class ToggleWatchedAction(
    private val viewModel: BrowseViewModel,
    private val preview: MetaPreview,
) : () -> Unit {
    override fun invoke() = viewModel.toggleWatched(preview)
}
