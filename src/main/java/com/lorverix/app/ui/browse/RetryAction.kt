/*
 * Adapts the view model's retry into a no-argument callback.
 */
package com.lorverix.app.ui.browse

internal class RetryAction(
    private val viewModel: BrowseViewModel,
) : () -> Unit {
    override fun invoke() = viewModel.retry()
}
