/*
 * Wraps a stream click as a plain function that forwards the captured item to the view model's
 * onStreamClick.
 */
package com.lorverix.app.ui.details

import com.lorverix.app.data.repo.StreamItem

internal class OpenStreamAction(
    private val vm: DetailsViewModel,
    private val item: StreamItem,
) : Function0<Unit> {
    override fun invoke() {
        vm.onStreamClick(item)
    }
}
