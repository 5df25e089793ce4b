package com.lorverix.app.ui

import android.app.Application
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.lorverix.app.AppContainer
import com.lorverix.app.LorverixApplication
import com.lorverix.app.MainActivity
import com.lorverix.app.domain.model.MetaPreview
import com.lorverix.app.domain.model.PlaybackRef
import com.lorverix.app.testing.StandIns
import java.time.Duration
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * Search (J12), Shelf (J16), History (J17) and Calendar (J18), each from the app's start against the addon
 * stand-in, reached and driven through the UI.
 */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w390dp-h844dp-xhdpi")
class SearchShelfHistoryCalendarTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val c = (app as LorverixApplication).container

    private val lantern = MetaPreview(id = "tt9100001", type = "movie", name = "The Lantern Run")
    private val saints = MetaPreview(id = "tt9100002", type = "movie", name = "Saltwater Saints")
    private val orbit = MetaPreview(id = "tt9200002", type = "series", name = "The Quiet Orbit")

    private fun <T> given(block: suspend AppContainer.() -> T): T = runBlocking { c.block() }

    private fun installCinema() = given {
        sources.install(sources.preview(StandIns.addons.manifestUrl("cinema")).getOrThrow(), confirmRisky = true).getOrThrow()
    }

    private fun launch(): ActivityScenario<MainActivity> =
        ActivityScenario.launch(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)

    private fun text(t: String, substring: Boolean = false) = hasText(t, substring) or hasContentDescription(t, substring)

    private fun shown(m: SemanticsMatcher) = rule.onAllNodes(m).fetchSemanticsNodes().isNotEmpty()

    /** Lets main-thread work and simulated time run (as a user waits) until [done], at most ~20 s. */
    private fun waitUntil(what: String, done: () -> Boolean) {
        repeat(80) {
            // The start-up update check may offer an update at any point: the user puts it off.
            if (shown(hasText("Later"))) rule.onAllNodes(hasText("Later")).onFirst().performClick()
            if (done()) return
            Thread.sleep(250)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250))
            rule.waitForIdle()
        }
        throw AssertionError("timed out: $what; on screen: ${screen()}")
    }

    private fun screen() = rule.onAllNodes(isRoot()).fetchSemanticsNodes().flatMap { root ->
        generateSequence(listOf(root)) { level -> level.flatMap { it.children }.ifEmpty { null } }.flatten()
            .mapNotNull { n -> (n.config.getOrNull(SemanticsProperties.Text) ?: n.config.getOrNull(SemanticsProperties.EditableText)?.let { listOf(it) })?.joinToString(" ") }
    }

    private fun see(t: String, substring: Boolean = false) = waitUntil("see $t") { shown(text(t, substring)) }
    private fun gone(t: String) = waitUntil("$t gone") { !shown(text(t)) }
    private fun tap(t: String) { see(t); rule.onAllNodes(text(t)).onFirst().performClick() }
    /** Scrolls the screen's list to its first item, or with [end] its last. */
    private fun scroll(end: Boolean) {
        val list = rule.onAllNodes(hasScrollToIndexAction()).onFirst()
        list.performScrollToIndex(if (end) list.fetchSemanticsNode().config[SemanticsProperties.CollectionInfo].rowCount - 1 else 0)
    }

    private fun longPress(t: String) { see(t); rule.onAllNodes(text(t)).onFirst().performTouchInput { longClick() } }

    @Test
    fun searchShowsBestMatchNarrowsByTypeSavesAndKeepsRecentSearches() {
        installCinema()
        launch().use {
            tap("Search")
            rule.onNode(hasSetTextAction()).performTextInput("the lantern run")
            see("Best match")
            see("Movies from Stand-in Cinema")
            // Save from a result poster.
            tap("Add The Lantern Run to shelf")
            see("Remove The Lantern Run from shelf")
            assertEquals(listOf("The Lantern Run"), given { library.observeAll().first().map { it.name } })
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
            tap("Clear search")
            tap("Clear all")
            see("Recent searches will appear here")
            rule.onNode(hasSetTextAction()).performTextInput("lantern")
            // Once the results settle (the suggestion rows go), a poster opens its details.
            see("Popular Movies")
            tap("The Lantern Run")
            see("A courier has one night", substring = true)
        }
    }

    @Test
    fun shelfRemovesWithUndoFiltersByStatusAndMarksSelectedWatched() {
        given { library.add(lantern); library.add(orbit) }
        launch().use {
            tap("Shelf")
            see("The Quiet Orbit")
            longPress("The Lantern Run")
            tap("Remove")
            see("Removed from shelf")
            tap("Undo")
            see("The Lantern Run")
            assertEquals(2, given { library.observeAll().first().size })

            longPress("The Lantern Run")
            tap("Select")
            see("1 selected")
            tap("Mark watched")
            see("Marked 1 title watched")
            see("Seen")
            tap("Completed")
            gone("The Quiet Orbit")
            see("The Lantern Run")
        }
    }

    @Test
    fun historyFromYouDataListsWatchedTitlesByDayAndRemovesThem() {
        given {
            library.add(lantern); library.add(saints)
            progress.setWatched(PlaybackRef.movie("movie", lantern.id), true)
            progress.setWatched(PlaybackRef.movie("movie", saints.id), true)
        }
        launch().use {
            tap("You")
            rule.onAllNodes(hasScrollAction()).onFirst().performScrollToNode(hasText("Data"))
            tap("Data")
            rule.onAllNodes(hasScrollAction()).onFirst().performScrollToNode(hasText("Watch history"))
            tap("Watch history")
            see("Today")
            see("Saltwater Saints")
            tap("More actions for The Lantern Run")
            tap("Remove from history")
            see("Removed from history")
            gone("The Lantern Run")
            see("Saltwater Saints")
        }
    }

    @Test
    fun calendarBadgeOpensUpcomingAndRecentEpisodesAndHidesWatched() {
        installCinema()
        given {
            library.add(orbit)
            metas.getOrFetch("series", orbit.id)
            // Episode 1 aired three days ago and is watched; episode 2 airs in four days.
            progress.setWatched(PlaybackRef.episode("series", orbit.id, "${orbit.id}:1:1", 1, 1), true)
        }
        launch().use {
            tap("Calendar, 1 new this week")
            see("Upcoming")
            see("In 4 days")
            // Episodes 2 to 8 are upcoming, weekly; episode 1 is below them.
            scroll(end = true)
            see("Recently aired")
            see("Aired 3 days ago")
            scroll(end = false)
            tap("Hide watched")
            scroll(end = true)
            see("In 46 days")
            gone("Recently aired")
            scroll(end = false)
            tap("The Quiet Orbit")
            see("Six strangers wake aboard", substring = true)
        }
    }
}
