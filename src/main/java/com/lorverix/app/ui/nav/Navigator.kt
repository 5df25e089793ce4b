package com.lorverix.app.ui.nav

import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.NavHostController
import com.lorverix.app.AppContainer
import com.lorverix.app.domain.model.MetaPreview

/** Typed navigation. Screens fire taps through this. */
class Navigator(private val nav: NavHostController, private val container: AppContainer) {
    fun openTitle(type: String, id: String, play: String? = null) { nav.navigate(Routes.details(type, id, play)) }
    /** Open a meta preview's title detail. Carry the title card as a hint, cached under the type
     *  the details route actually navigates with. [fallbackType] is used when the preview
     *  carries no `type`. */
    fun openDetails(preview: MetaPreview, fallbackType: String, sourceId: Long?) {
        // A blank preview type falls back, and the hint is stored under that same type, so the
        // details lookup matches the route.
        val type = preview.type.ifBlank { fallbackType }
        container.putHint(type, preview.copy(type = type), sourceId)
        nav.navigate(Routes.details(type, preview.id))
    }
    /** "Play" from a poster/card: details with the primary option requested. */
    fun playTitle(preview: MetaPreview, fallbackType: String, sourceId: Long?) {
        val type = preview.type.ifBlank { fallbackType }
        container.putHint(type, preview.copy(type = type), sourceId)
        nav.navigate(Routes.details(type, preview.id, Routes.PLAY_PRIMARY))
    }
    fun openSearch() { nav.navigate(Overlay.SEARCH) { launchSingleTop = true } }
    fun openHistory() { nav.navigate(Overlay.HISTORY) { launchSingleTop = true } }
    fun openCalendar() { nav.navigate(Overlay.CALENDAR) { launchSingleTop = true } }
    fun openBrowse(catalogKey: String, genre: String? = null) { nav.navigate(Routes.browse(catalogKey, genre)) }
    fun openSource(id: Long) { nav.navigate(Routes.source(id)) }
    /**
     * popBackStack returns false when the tab is not on the stack, which is the only case that
     * navigates.
     */
    fun goTab(tab: Tab) {
        // An already-open tab pops back to itself; otherwise close any open overlays
        // (search/history/calendar) first, then navigate to the tab.
        if (!nav.popBackStack(tab.route, inclusive = false)) {
            // Stops when the top is no overlay or nothing is left to pop.
            while (nav.currentDestination?.route in setOf(Overlay.SEARCH, Overlay.HISTORY, Overlay.CALENDAR) &&
                nav.popBackStack()
            ) {
                // dismiss overlays one at a time
            }
            nav.navigate(tab.route) {
                // Popping to the start destination with saved state keeps each tab's stack to
                // restore on return; single-top avoids a duplicate tab entry.
                popUpTo(nav.graph.findStartDestination().id) { saveState = true }
                launchSingleTop = true
                restoreState = true
            }
        }
    }
    /**
     * On an empty back stack this pops nothing.
     */
    fun back() { nav.popBackStack() }
}
