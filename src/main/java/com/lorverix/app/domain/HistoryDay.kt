package com.lorverix.app.domain

/** One day's worth of history items. */
data class HistoryDay(val epochDay: Long, val label: String, val items: List<HistoryItem>)
