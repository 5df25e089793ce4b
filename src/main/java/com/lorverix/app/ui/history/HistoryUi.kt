/*
 * Screen state for history: whether loading finished, and day-grouped entries.
 */
package com.lorverix.app.ui.history

import com.lorverix.app.domain.HistoryDay

data class HistoryUi(
    val loaded: Boolean = false,
    val days: List<HistoryDay> = emptyList(),
)
