/*
 * A reusable no-argument click callback that passes one fixed stream item to the view model's
 * onStreamClick.
 */
package com.lorverix.app.ui.details

import com.lorverix.app.data.repo.StreamItem

private class StreamItemClick(
    private val vm: DetailsViewModel,
    private val item: StreamItem,
) : () -> Unit {
    override fun invoke() {
        vm.onStreamClick(item)
    }

}
