/*
 * Makes one type filter the view model's filter.
 */
package com.lorverix.app.ui.library

import com.lorverix.app.domain.TypeFilter

internal class SelectFilterAction(private val vm: ShelfViewModel, private val filter: TypeFilter) : () -> Unit {
    override fun invoke() {
        vm.filter.value = filter
    }
}
