/*
 * Makes one status the shelf's status filter.
 */
package com.lorverix.app.ui.library

import androidx.compose.runtime.MutableState
import com.lorverix.app.domain.ShelfStatus

internal class ShelfStatusChipAction(
    private val status: ShelfStatus,
    private val statusFilter: MutableState<ShelfStatus>,
) : () -> Unit {
    override fun invoke() {
        statusFilter.value = status
    }
}
