/*
 * Builds the app's root: one NavHost holding every destination and parsing its route arguments,
 * with a floating top bar and dock layered over it only on tab routes and the calendar route. All
 * movement goes through a single Navigator made from the nav controller and the container, which
 * screens and chrome callbacks share. A ChromeState is handed down through LocalChrome so the bar
 * can draw solid or clear. Flows from the container for the pending link, sync state and calendar
 * badge are collected here and feed tab switches and bar contents.
 */
package com.lorverix.app.ui.nav

import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument

import com.lorverix.app.ui.calendar.calendarBadge
import com.lorverix.app.ui.common.EaseOutSoft
import com.lorverix.app.ui.common.LocalContainer
import com.lorverix.app.ui.common.LocalReduceMotion
import com.lorverix.app.ui.onboarding.ClipboardLinkOffer
import com.lorverix.app.ui.home.TodayScreen
import com.lorverix.app.ui.sources.SourceDetailScreen
import com.lorverix.app.ui.browse.BrowseScreen
import com.lorverix.app.ui.browse.TypePageScreen
import com.lorverix.app.ui.details.DetailsScreen
import com.lorverix.app.ui.search.SearchScreen
import com.lorverix.app.ui.library.ShelfScreen
import com.lorverix.app.ui.calendar.CalendarScreen
import com.lorverix.app.ui.history.HistoryScreen
import com.lorverix.app.ui.settings.YouScreen

/**
 * Bottom space that lets content clear the floating [InkDock].
 */
val DockClearance = 96.dp

/** The whole app: top bar, the tab dock, and the screens.
 *
 *  Chrome (top bar + dock) floats over an opaque canvas and is only shown
 *  on the tabs and the calendar screen. */
@Composable
fun LorverixApp() {
    val nav = rememberNavController()
    val c = LocalContainer.current
    // Keyed on nav only, so the Navigator is rebuilt when the controller changes but not when the
    // container alone changes.
    val navigator = remember(nav) { Navigator(nav, c) }

    // A pending shared link opens the You tab.
    val pendingLink by c.pendingLink.collectAsState()
    // Reruns whenever the collected link value changes; a change back to null does nothing, and an
    // equal link arriving twice is conflated by the StateFlow, so it will not switch tabs again.
    LaunchedEffect(pendingLink) {
        if (pendingLink != null) navigator.goTab(Tab.You)
    }
    val backStack by nav.currentBackStackEntryAsState()
    val route = backStack?.destination?.route
    // Parameterized destinations report their pattern, such as "source/{id}", as the route, so
    // they never match a tab and leave tab null.
    val tab = Tab.entries.firstOrNull { it.route == route }
    // Chrome shows on the tabs and on the calendar screen.
    val showChrome = tab != null || route == "calendar"

    val account by c.sync.state.collectAsState()
    // Remembered per container so recomposition does not create a new flow and restart collection;
    // the count reads 0 until the first emission.
    val badgeFlow = remember(c) { c.calendarBadge() }
    val calendarCount by badgeFlow.collectAsState(0)

    // Shared chrome state; screens set whether the bar and dock draw solid.
    val chrome = remember { ChromeState() }
    val reduceMotion = LocalReduceMotion.current
    // slideInVertically takes its offset in whole pixels, so 10dp is converted here; at density
    // 2.5 this is 25px, and entering content starts 25px low and rises into place.
    val rise = with(LocalDensity.current) { 10.dp.roundToPx() }

    CompositionLocalProvider(LocalChrome provides chrome) {
        Box(
            Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background),
            contentAlignment = Alignment.TopStart,
        ) {
            // Each transition checks the reduceMotion value read at composition, so toggling it
            // takes effect on the next recomposition of this host.
            NavHost(
                navController = nav,
                startDestination = Tab.Today.route,
                modifier = Modifier.fillMaxSize(),
                // Reduce-motion snaps; otherwise a short fade with the
                // content settling upward by `rise`.
                enterTransition = {
                    if (reduceMotion) EnterTransition.None else
                        fadeIn(tween(320, easing = EaseOutSoft)) +
                            slideInVertically(tween(320, easing = EaseOutSoft)) { rise }
                },
                exitTransition = {
                    if (reduceMotion) ExitTransition.None else fadeOut(tween(160))
                },
                popEnterTransition = {
                    if (reduceMotion) EnterTransition.None
                    else fadeIn(tween(320, easing = EaseOutSoft))
                },
                popExitTransition = {
                    if (reduceMotion) ExitTransition.None else fadeOut(tween(160))
                },
            ) {
                composable(Tab.Today.route) { TodayScreen(navigator) }
                // Both type tabs share one screen, told apart only by the literal type string
                // passed in.
                composable(Tab.Movies.route) { TypePageScreen("movie", navigator) }
                composable(Tab.Series.route) { TypePageScreen("series", navigator) }
                composable("search") { SearchScreen(navigator) }
                composable(Tab.Shelf.route) { ShelfScreen(navigator) }
                composable("calendar") { CalendarScreen(navigator) }
                composable("history") { HistoryScreen(navigator) }
                composable(Tab.You.route) { YouScreen(navigator) }
                // The id is parsed as a Long; if no arguments bundle is present the screen
                // receives -1L.
                composable(
                    "source/{id}",
                    arguments = listOf(navArgument("id") { type = NavType.LongType }),
                ) { e ->
                    SourceDetailScreen(e.arguments?.getLong("id") ?: -1L, navigator)
                }
                // genre is an optional query parameter, so a route without "?genre=" yields null,
                // while a missing key falls back to an empty string.
                composable(
                    "browse/{key}?genre={genre}",
                    arguments = listOf(
                        navArgument("key") { type = NavType.StringType },
                        navArgument("genre") { type = NavType.StringType; nullable = true; defaultValue = null },
                    ),
                ) { e ->
                    BrowseScreen(
                        e.arguments?.getString("key") ?: "",
                        e.arguments?.getString("genre"), navigator,
                    )
                }
                // play is optional and null when omitted; type and id are required path segments
                // read as strings, with empty strings as fallback.
                composable(
                    "details/{type}/{id}?play={play}",
                    arguments = listOf(
                        navArgument("type") { type = NavType.StringType },
                        navArgument("id") { type = NavType.StringType },
                        navArgument("play") { type = NavType.StringType; nullable = true; defaultValue = null },
                    ),
                ) { e ->
                    DetailsScreen(
                        e.arguments?.getString("type") ?: "",
                        e.arguments?.getString("id") ?: "",
                        e.arguments?.getString("play"), navigator,
                    )
                }
            }

            // Placed after the NavHost inside the Box so the chrome draws above screen content
            // instead of pushing it down or up.
            if (showChrome) {
                // The bar's solid look follows whatever value is current in the shared chrome
                // state when this recomposes.
                val scrolled = chrome.solid
                LorverixTopBar(
                    scrolled = scrolled,
                    account = account,
                    newThisWeek = calendarCount,
                    onSearch = navigator::openSearch,
                    onCalendar = navigator::openCalendar,
                    onAccount = { navigator.goTab(Tab.You) },
                    onSettings = { navigator.goTab(Tab.You) },
                    modifier = Modifier.align(Alignment.TopCenter),
                )
                // On the calendar route tab is null, so the dock is shown with no tab selected.
                InkDock(
                    tab = tab,
                    onSelect = { navigator.goTab(it) },
                    modifier = Modifier.align(Alignment.BottomCenter),
                )
            }

            // Clipboard import offer; lives at the root so it can surface
            // over any destination.
            ClipboardLinkOffer(c)
        }
    }
}
