/*
 * Drives four user journeys end to end through the Compose UI under Robolectric: search, the
 * shelf, watch history and the release calendar. Each test either seeds the stores through
 * app.given or installs the cinema addon with app.installCinema, then calls app.launch and works
 * only through what is on screen, finding nodes by visible text or content description. The
 * helpers see, gone, tap, scroll and longPress wrap AppDriver so that every step first waits for
 * its target rather than asserting at once. Where the screen alone can't prove an effect, the test
 * reads the repositories back through app.given after the UI action.
 */
package com.lorverix.app.ui

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.lorverix.app.domain.model.MetaPreview
import com.lorverix.app.domain.model.PlaybackRef
import com.lorverix.app.testing.AppDriver
import kotlinx.coroutines.flow.first
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/**
 * Search (J12), Shelf (J16), History (J17) and Calendar (J18), each from the app's start against the addon
 * stand-in, reached and driven through the UI.
 */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w390dp-h844dp-xhdpi")
class SearchShelfHistoryCalendarTest {
    /**
     * createEmptyComposeRule composes nothing itself; the activity started by app.launch supplies
     * the composition that the rule inspects.
     */
    @get:Rule
    val rule = createEmptyComposeRule()

    /**
     * Every find, tap, wait and seeding step in these tests goes through this driver, which shares
     * the rule.
     */
    private val app = AppDriver(rule)

    /**
     * lantern and saints are movies and orbit is a series; their names are the exact on-screen
     * texts the tests wait for and tap.
     */
    private val lantern = MetaPreview(id = "tt9100001", type = "movie", name = "The Lantern Run")
    private val saints = MetaPreview(id = "tt9100002", type = "movie", name = "Saltwater Saints")
    private val orbit = MetaPreview(id = "tt9200002", type = "series", name = "The Quiet Orbit")

    /**
     * With substring a partial match counts, which the tests use for long description text.
     */
    private fun see(t: String, substring: Boolean = false) = app.waitUntil("see $t") { app.shown(app.text(t, substring)) }
    /**
     * Used for rows that should leave after a removal, a filter or Hide watched.
     */
    private fun gone(t: String) = app.waitUntil("$t gone") { !app.shown(app.text(t)) }
    /**
     * Waiting first keeps the tap from firing before the target has been composed.
     */
    private fun tap(t: String) { see(t); app.tap(app.text(t)) }
    /** Scrolls the screen's list to its first item, or with [end] its last. */
    private fun scroll(end: Boolean) {
        // Takes the first node that can scroll to an index, so on a screen with several such lists
        // it acts on the first one in the tree.
        val list = rule.onAllNodes(hasScrollToIndexAction()).onFirst()
        // The last index comes from the list's CollectionInfo rowCount, so 9 rows gives index 8; 0
        // goes back to the top.
        list.performScrollToIndex(if (end) list.fetchSemanticsNode().config[SemanticsProperties.CollectionInfo].rowCount - 1 else 0)
    }

    private fun longPress(t: String) { see(t); rule.onAllNodes(app.text(t)).onFirst().performTouchInput { longClick() } }

    @Test
    fun searchShowsBestMatchNarrowsByTypeSavesAndKeepsRecentSearches() {
        // The addon must be installed before launch, or search has no source to query.
        app.installCinema()
        app.launch().use {
            tap("Search")
            // onNode expects exactly one match, so this relies on the search field being the only
            // node that accepts text.
            rule.onNode(hasSetTextAction()).performTextInput("the lantern run")
            see("Best match")
            see("Movies from Stand-in Cinema")
            // Save from a result poster.
            tap("Add The Lantern Run to shelf")
            see("Remove The Lantern Run from shelf")
            // Checks the store, not just the icon: exactly one shelf entry, named The Lantern Run.
            assertEquals(listOf("The Lantern Run"), app.given { library.observeAll().first().map { it.name } })
            // No series matches.
            tap("Series")
            see("No series results. Try All.")
            tap("All")
            // Closing keeps the query as a recent search; its chip runs it again.
            tap("Close search")
            tap("Search")
            see("Recent searches")
            tap("the lantern run")
            see("Best match")
            // Clear search empties the field, which brings back the recent list so Clear all can
            // remove it.
            tap("Clear search")
            tap("Clear all")
            see("Recent searches will appear here")
            rule.onNode(hasSetTextAction()).performTextInput("lantern")
            // Once the results settle (the suggestion rows go), a poster opens its details.
            see("Popular Movies")
            tap("The Lantern Run")
            // Only the start of the description is matched, which proves the details page opened.
            see("A courier has one night", substring = true)
        }
    }

    @Test
    fun shelfRemovesWithUndoFiltersByStatusAndMarksSelectedWatched() {
        // Seeded before launch, so the shelf opens already holding both titles.
        app.given { library.add(lantern); library.add(orbit) }
        app.launch().use {
            tap("Shelf")
            see("The Quiet Orbit")
            longPress("The Lantern Run")
            tap("Remove")
            see("Removed from shelf")
            tap("Undo")
            see("The Lantern Run")
            // After Undo the store holds both titles again.
            assertEquals(2, app.given { library.observeAll().first().size })

            longPress("The Lantern Run")
            // Select starts selection with the long-pressed title as the only one selected, hence
            // "1 selected".
            tap("Select")
            see("1 selected")
            tap("Mark watched")
            see("Marked 1 title watched")
            see("Seen")
            // The Completed filter keeps only watched titles: The Quiet Orbit was never marked, so
            // it goes and The Lantern Run stays.
            tap("Completed")
            gone("The Quiet Orbit")
            see("The Lantern Run")
        }
    }

    @Test
    fun historyFromYouDataListsWatchedTitlesByDayAndRemovesThem() {
        // Both movies are marked watched as the test runs, so both are expected under Today.
        app.given {
            library.add(lantern); library.add(saints)
            progress.setWatched(PlaybackRef.movie("movie", lantern.id), true)
            progress.setWatched(PlaybackRef.movie("movie", saints.id), true)
        }
        app.launch().use {
            tap("You")
            // Data sits below the visible part of the You page at this screen size, so the first
            // scrollable list is scrolled to it.
            rule.onAllNodes(hasScrollAction()).onFirst().performScrollToNode(hasText("Data"))
            tap("Data")
            rule.onAllNodes(hasScrollAction()).onFirst().performScrollToNode(hasText("Watch history"))
            tap("Watch history")
            see("Today")
            see("Saltwater Saints")
            tap("More actions for The Lantern Run")
            tap("Remove from history")
            see("Removed from history")
            // Only the removed title leaves; the other watched movie stays listed.
            gone("The Lantern Run")
            see("Saltwater Saints")
        }
    }

    @Test
    fun calendarBadgeOpensUpcomingAndRecentEpisodesAndHidesWatched() {
        app.installCinema()
        app.given {
            library.add(orbit)
            // Asks metas for orbit's series meta before launch, so the episode list with its air
            // dates is in place when the calendar is built.
            metas.getOrFetch("series", orbit.id)
            // Episode 1 aired three days ago and is watched; episode 2 airs in four days.
            progress.setWatched(PlaybackRef.episode("series", orbit.id, "${orbit.id}:1:1", 1, 1), true)
        }
        app.launch().use {
            // The badge counts 1: episode 2, four days out, falls in this week, while episode 1
            // aired before today.
            tap("Calendar, 1 new this week")
            see("Upcoming")
            see("In 4 days")
            // Episodes 2 to 8 are upcoming, weekly; episode 1 is below them.
            scroll(end = true)
            see("Recently aired")
            see("Aired 3 days ago")
            scroll(end = false)
            // Hide watched drops episode 1, the only recent one, so the Recently aired section
            // goes.
            tap("Hide watched")
            scroll(end = true)
            // The last upcoming episode, 8, airs six weeks after episode 2: 4 + 6 × 7 = 46 days.
            see("In 46 days")
            gone("Recently aired")
            scroll(end = false)
            tap("The Quiet Orbit")
            see("Six strangers wake aboard", substring = true)
        }
    }
}
