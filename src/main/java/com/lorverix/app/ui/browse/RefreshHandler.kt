package com.lorverix.app.ui.browse

/**
 * Wraps the view model's refresh as a no-argument callback object.
 */
internal class RefreshHandler(
    private val vm: TypePageViewModel,
) : () -> Unit {
    override fun invoke() {
        vm.refresh()
    }
}
