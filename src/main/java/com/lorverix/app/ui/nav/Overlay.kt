/*
 * Route strings for screens without a tab; Navigator.goTab pops these before switching tabs.
 */
package com.lorverix.app.ui.nav

/** Tab-less overlay routes. */
object Overlay {
    const val SEARCH = "search"
    const val HISTORY = "history"
    const val CALENDAR = "calendar"
}
