/*
 * Drives the home screens end to end: the first-run guide, the Today feed with a failing row and
 * its retry, Continue watching, the Movies tab's genre tabs, See all paging, and poster actions.
 * Failures come from setting StandIns.addons.failCatalogs and clearing it before the retry, so the
 * same catalog request fails first and then succeeds. Each test launches with offersUpdate = true
 * and waits on semantics matchers rather than asserting at once. scrollTo brings lazily composed
 * rows into view before they are checked or tapped.
 */
package com.lorverix.app.ui.home

import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.lorverix.app.domain.model.PlaybackRef
import com.lorverix.app.testing.AppDriver
import com.lorverix.app.testing.StandIns
import kotlinx.coroutines.flow.first
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** Today, Movies / Series and Browse (J7–J11), each from the app's start against the addon stand-in. */
@RunWith(AndroidJUnit4::class)
@Config(sdk = [35], qualifiers = "w390dp-h844dp-xhdpi")
class HomeJobsTest {
    /**
     * createEmptyComposeRule composes nothing itself; it inspects the activity that app.launch
     * starts.
     */
    @get:Rule
    val rule = createEmptyComposeRule()

    /**
     * Every find, tap, wait and seeding step goes through this driver, which shares the rule.
     */
    private val app = AppDriver(rule)

    /**
     * The matcher's own description becomes the wait's message, so a timeout names what never
     * showed.
     */
    private fun waitFor(m: SemanticsMatcher) = app.waitUntil(m.description) { app.shown(m) }
    private fun waitGone(m: SemanticsMatcher) = app.waitUntil("${m.description} to go") { !app.shown(m) }

    private fun scrollTo(m: SemanticsMatcher) = app.scrollTo(m)

    /**
     * Requiring Role.Tab tells a genre tab apart from any other node with the same text.
     */
    private fun tab(text: String) = hasText(text) and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab)

    /**
     * This takes no wait of its own; steps whose target may still be loading call waitFor first.
     */
    private fun tap(text: String) = app.tap(app.text(text))
    /**
     * onFirst acts on the first match when the title shows more than once.
     */
    private fun longPress(text: String) = rule.onAllNodes(hasText(text)).onFirst().performTouchInput { longClick() }

    @Test
    fun firstRunGuideLeadsToYouAndDismissStays() {
        app.launch(offersUpdate = true).use {
            waitFor(hasText("Welcome to Lorverix"))
            tap("Dismiss")
            waitFor(hasText("No sources yet."))
            // Dismissing is stored in settings, not just hidden on screen.
            assertTrue(app.given { settings.settings.first().firstRunGuideDismissed })
            tap("Add a source")
            waitFor(hasText("Sources")) // the You tab, where sources are added
        }
    }

    @Test
    fun todayRetriesAFailedRowAndShowsTheFeaturedHero() {
        app.installCinema()
        // Set before launch, so Today's first load fails for every row.
        StandIns.addons.failCatalogs = true
        app.launch(offersUpdate = true).use {
            waitFor(hasText("None of your sources answered. Check your connection, then pull down or tap retry."))
            // Cleared before the retry, so the retried request succeeds.
            StandIns.addons.failCatalogs = false
            // The Retry of one row (Popular Movies, the first) reloads that row only.
            rule.onAllNodes(hasText("Retry") and hasAnySibling(hasText("Stand-in Cinema:", substring = true))).onFirst().performClick()
            waitFor(hasText("FEATURED  ·  1 OF 5"))
            waitFor(hasContentDescription("Featured titles"))
            scrollTo(hasText("Movies from Stand-in Cinema"))
            scrollTo(hasText("Stand-in Cinema:", substring = true))
            // List adds that row's title to the library, so the store then holds exactly one
            // entry.
            tap("List")
            waitFor(hasText("Listed"))
            assertEquals(1, app.given { library.observeAll().first().size })
            scrollTo(hasText("Surprise me"))
        }
    }

    @Test
    fun continueWatchingOpensTheEpisodeAndDismisses() {
        app.installCinema()
        app.given {
            progress.registerPlayback(PlaybackRef.episode("series", "tt9200001", "tt9200001:1:2", 1, 2))
            // Saved 600_000 ms into a 2_400_000 ms run, so the episode counts as in progress.
            progress.report("tt9200001", "tt9200001:1:2", 600_000, 2_400_000)
        }
        app.launch(offersUpdate = true).use { s ->
            waitFor(hasText("Continue watching"))
            waitFor(hasText("Harbor Lights"))
            tap("Harbor Lights")
            // Tapping opens the title, and the home section leaves the screen.
            waitGone(hasText("Continue watching"))
            // Goes back through the activity's back dispatcher, which returns to home.
            s.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            waitFor(hasText("Continue watching"))
            longPress("Harbor Lights")
            tap("Dismiss")
            waitGone(hasText("Continue watching"))
            // The dismissal is stored as a type and id pair.
            assertTrue(("series" to "tt9200001") in app.given { progress.observeDismissed().first() })
        }
    }

    @Test
    fun moviesTabGenreTabsFilterAndAllClears() {
        app.installCinema()
        StandIns.addons.failCatalogs = true
        app.launch(offersUpdate = true).use {
            // The Movies tab is found by its content description.
            rule.onNode(hasContentDescription("Movies")).performClick()
            waitFor(hasText("None of your sources answered. Check your connection and try again."))
            StandIns.addons.failCatalogs = false
            tap("Retry")
            waitFor(tab("Sci-Fi"))
            scrollTo(hasText("New Releases"))
            scrollTo(tab("Sci-Fi"))
            rule.onNode(tab("Sci-Fi")).performClick()
            // A catalog that can't filter by genre leaves while a genre is picked.
            waitGone(hasText("New Releases"))
            scrollTo(hasText("The Last Signal"))
            scrollTo(tab("All"))
            // All clears the genre, so the catalog that can't filter comes back.
            rule.onNode(tab("All")).performClick()
            scrollTo(hasText("New Releases"))
        }
    }

    @Test
    fun seeAllBrowsesTheWholeCatalogPageByPage() {
        app.installCinema()
        app.launch(offersUpdate = true).use {
            waitFor(hasText("See all"))
            // Set only after Today's rows have loaded, so just the next page request fails.
            StandIns.addons.failCatalogs = true
            tap("See all") // Popular Movies, the first row: 12 titles, 8 a page
            // The first page is the one Today's row just fetched (cached); the next one fails.
            waitFor(hasText("The Lantern Run"))
            // The second page fails, and its error text shows at the list's end.
            scrollTo(hasText("The source answered with an error (HTTP 503)."))
            StandIns.addons.failCatalogs = false
            tap("Retry")
            waitFor(hasText("Hide watched"))
            // Twelve titles at eight a page take two pages, and then the end message shows.
            scrollTo(hasText("That is everything this catalog has."))
            scrollTo(hasText("The Sandwich Heist"))
            // The Comedy genre narrows the catalog, so The Lantern Run leaves.
            tap("Comedy")
            waitFor(hasText("Nine Wrong Turns"))
            waitGone(hasText("The Lantern Run"))
            longPress("Nine Wrong Turns")
            tap("Mark watched")
            waitFor(hasText("Seen"))
            tap("Hide watched")
            // Hide watched drops the title just marked, while the unwatched Cloudberry stays.
            waitGone(hasText("Nine Wrong Turns"))
            waitFor(hasText("Cloudberry"))
        }
    }

    @Test
    fun posterActionsSaveToTheShelfAndMarkASeriesWatched() {
        app.installCinema()
        app.launch(offersUpdate = true).use {
            scrollTo(hasText("Popular Series"))
            scrollTo(hasContentDescription("Add Harbor Lights to shelf"))
            tap("Add Harbor Lights to shelf")
            waitFor(hasContentDescription("Remove Harbor Lights from shelf"))
            longPress("Harbor Lights")
            tap("Mark watched")
            // The toast text is read through Robolectric's ShadowToast, since a toast is not part
            // of the Compose tree.
            app.waitUntil("the toast") { ShadowToast.getTextOfLatestToast() == "Marked 12 episodes watched" }
            waitFor(hasText("Seen"))
            // The Shelf tab is found by its content description, and the saved series shows there.
            rule.onNode(hasContentDescription("Shelf")).performClick()
            waitFor(hasText("Harbor Lights"))
        }
    }
}
