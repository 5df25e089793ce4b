/*
 * A callback that selects the given genre in the view model.
 */
package com.lorverix.app.ui.browse

internal class SelectGenreAction(
    private val viewModel: BrowseViewModel,
    private val genre: String,
) : () -> Unit {
    override fun invoke() = viewModel.selectGenre(genre)
}
