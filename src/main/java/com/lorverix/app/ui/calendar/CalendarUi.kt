/*
 * Immutable calendar screen state; the defaults describe a loading screen with no agenda.
 */
package com.lorverix.app.ui.calendar

import com.lorverix.app.domain.Ux

data class CalendarUi(
    val loading: Boolean = true,
    val seriesOnShelf: Int = 0,
    val agenda: Ux.Agenda? = null,
)
