/*
 * Drives title details and the streams sheet end to end: opening a title, marking episodes and
 * whole seasons, saving to the shelf, and choosing a stream that either starts PlayerActivity or
 * hands the URL to another app. Settings and playback progress are seeded through app.given,
 * before launch or mid-test, and each effect is checked both on screen and in the stores. Started
 * activities are caught through Robolectric's shadow of the running activity, and
 * PlayerLauncher.decode turns a player intent back into a request whose fields are asserted. One
 * test calls PlayerDependencies.onExit directly to act as the player closing.
 */
package com.lorverix.app.ui.details

import android.content.Intent
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.lorverix.app.MainActivity
import com.lorverix.app.data.settings.ExternalPlayerMode
import com.lorverix.app.data.settings.ResumeBehavior
import com.lorverix.app.data.settings.StreamSelectionMode
import com.lorverix.app.domain.model.PlaybackRef
import com.lorverix.app.testing.AppDriver
import com.lorverix.app.ui.player.PlayerActivity
import com.lorverix.app.ui.player.PlayerDependencies
import com.lorverix.app.ui.player.PlayerExit
import com.lorverix.app.ui.player.PlayerLauncher
import kotlinx.coroutines.flow.first
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Title details (J13) and the streams sheet (J14), from the app's start against the addon stand-in. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w390dp-h844dp-xhdpi")
class DetailsJobsTest {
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

    /** Scrolls the page's list until [t] is on screen. */
    private fun scrollTo(t: String) {
        // The page may still be composing right after a tap, and performScrollToNode fails if
        // there is no scrollable node yet.
        app.waitUntil("a list") { app.shown(hasScrollToNodeAction()) }
        // Scrolls the first scrollable list until a node with text t is composed, which lazy rows
        // below the fold need before they can be tapped.
        rule.onAllNodes(hasScrollToNodeAction()).onFirst().performScrollToNode(app.text(t))
    }

    private fun see(t: String, substring: Boolean = false) = app.waitUntil("see $t") { app.shown(app.text(t, substring)) }
    /**
     * Requiring a click action as well as the text skips non-clickable nodes with the same text,
     * so the tap lands on a control.
     */
    private fun tap(t: String, substring: Boolean = false) {
        val target = app.text(t, substring) and hasClickAction()
        app.waitUntil("tap $t") { app.shown(target) }
        app.tap(target)
    }

    /**
     * Waits for the next started activity's intent; Robolectric's nextStartedActivity removes it
     * from the queue, so a later call sees only later starts.
     */
    private fun ActivityScenario<MainActivity>.started(): Intent? {
        var intent: Intent? = null
        app.waitUntil("an activity started") {
            // onActivity runs the block on the main thread against the live activity.
            onActivity { intent = shadowOf(it).nextStartedActivity }
            intent != null
        }
        return intent
    }

    /**
     * Counts watched progress rows for Harbor Lights' id, taking the flow's first emission as the
     * current state.
     */
    private fun watchedCount() = app.given {
        progress.observeForTitle("series", "tt9200001").first().count { it.watched }
    }

    @Test
    fun seriesShowsHeaderSeasonsAndMarksEpisodesWatched() {
        app.installCinema()
        app.launch().use {
            tap("Series")
            tap("Harbor Lights")
            see("A harbor town's lighthouse keepers", substring = true)
            see("8.4")
            see("Mystery")
            see("Play S1 E1")
            // Season 1 has six episodes, so nothing watched reads 0/6.
            see("0/6 watched")
            // One episode, from its long-press menu.
            scrollTo("1. Low Tide")
            // A long-press on the episode row opens its menu; onFirst copes with the title
            // appearing more than once.
            rule.onAllNodes(hasText("1. Low Tide")).onFirst().performTouchInput { longClick() }
            tap("Mark as watched")
            see("1/6 watched")
            // Once E1 is watched, the play button moves on to E2.
            see("Play S1 E2")
            assertEquals(1, watchedCount())
            // Another season from the menu, then back to the first.
            tap("Season 1")
            // The first tap opens the season menu on the current season's label and the second
            // picks Season 2; the reverse pair goes back.
            tap("Season 2")
            see("Not released yet")
            tap("Season 2")
            tap("Season 1")
            // The whole season, and back.
            tap("Mark season")
            // Mark season marks all six episodes, as the store count confirms.
            see("6/6 watched")
            assertEquals(6, watchedCount())
            tap("Unmark season")
            see("0/6 watched")
            assertEquals(0, watchedCount())
            // Onto the shelf.
            tap("Add to shelf")
            see("On your shelf")
            assertEquals(listOf("Harbor Lights"), app.given { library.observeAll().first().map { it.name } })
        }
    }

    @Test
    fun episodeStreamLaunchesThePlayerOrAnotherApp() {
        app.installCinema()
        app.launch().use { scenario ->
            tap("Series")
            tap("Harbor Lights")
            see("Play S1 E1")
            scrollTo("1. Low Tide")
            // A tap on an episode row opens its streams sheet instead of playing straight away.
            tap("1. Low Tide")
            // The sheet: the source's streams with their badges, sort and filters.
            see("Stand-in Cinema")
            see("SORT BY")
            see("8.2 GB")
            tap("Stand-in 1080p")
            val intent = scenario.started()!!
            assertEquals(PlayerActivity::class.java.name, intent.component?.className)
            // decode yields null for an intent it can't read, and !! then fails the test.
            val request = PlayerLauncher.decode(intent)!!
            assertEquals("tt9200001", request.mediaId)
            assertEquals("tt9200001:1:1", request.episodeId)
            assertEquals("Harbor Lights", request.title)
            assertEquals("S1 E1 - Low Tide", request.subtitleLine)
            // The URL is passed as the failure message, so a mismatch prints it.
            assertTrue(request.url, request.url.endsWith("/media/tone.wav"))
            assertEquals(0L, request.startPositionMs)
            // E1 is the first episode, so there is a next episode, E2, and no previous one.
            assertEquals("tt9200001:1:2", request.nextEpisode?.episodeId)
            assertNull(request.previousEpisode)
            // The stream's own subtitle, then the subtitles resource's other one.
            assertEquals(listOf("en.srt", "es.srt"), request.externalSubtitles.map { it.url.substringAfterLast('/') })

            // With the external player always on, the stream goes to another app instead.
            app.given { settings.update { it.copy(externalPlayer = ExternalPlayerMode.Always) } }
            scrollTo("2. The Keeper")
            tap("2. The Keeper")
            tap("Stand-in 4K")
            // This is the next intent started after the player's, already taken by the earlier
            // call.
            val view = scenario.started()!!
            assertEquals(Intent.ACTION_VIEW, view.action)
            assertEquals("video/*", view.type)
            assertNotNull(view.data?.toString()?.takeIf { it.endsWith("/media/tone.wav") })
        }
    }

    @Test
    fun afterNextTheSheetReopensAutoPicksAndAsksToResume() {
        app.installCinema()
        app.given {
            settings.update { it.copy(streamSelection = StreamSelectionMode.AutoSelect, resumeBehavior = ResumeBehavior.Ask) }
            // Ten minutes into the next episode.
            progress.registerPlayback(PlaybackRef.episode("series", "tt9200001", "tt9200001:1:2", 1, 2))
            // Ten minutes in: 600_000 ms of a 3_000_000 ms run.
            progress.report("tt9200001", "tt9200001:1:2", 600_000L, 3_000_000L)
        }
        app.launch().use { scenario ->
            tap("Series")
            tap("Harbor Lights")
            // The saved progress on E2 makes the primary button offer a resume.
            see("Resume S1 E2")
            // The player closes asking for the next episode.
            PlayerDependencies.onExit!!(PlayerExit.PlayNext("tt9200001", "tt9200001:1:2"))
            // The sheet opens for E2, the episode PlayNext named.
            see("S1 E2 - The Keeper")
            // With resumeBehavior Ask, the Resume choice is shown before playing.
            tap("Resume")
            val request = PlayerLauncher.decode(scenario.started()!!)!!
            assertEquals("tt9200001:1:2", request.episodeId)
            // Playback starts at the saved 600_000 ms.
            assertEquals(600_000L, request.startPositionMs)
            // The auto-pick: the highest resolution with no preference set.
            assertEquals("standin-2160p", request.bingeGroup)
        }
    }

    @Test
    fun aMovieWithADefaultVideoResumesAndMarksItsOneProgressRow() {
        app.installCinema()
        app.given {
            settings.update { it.copy(streamSelection = StreamSelectionMode.AutoSelect, resumeBehavior = ResumeBehavior.Auto) }
            // Five minutes in, as the player saves it: under the title id (its meta names a default video).
            progress.registerPlayback(PlaybackRef.movie("movie", "tt9100003"))
            // A null episode id stores the progress under the title id alone.
            progress.report("tt9100003", null, 300_000L, 3_000_000L)
        }
        app.launch().use { scenario ->
            tap("Movies")
            tap("Orbit of Small Things")
            // The button's text includes the symbols exactly as they are rendered.
            tap("Play  ▣☆")
            val request = PlayerLauncher.decode(scenario.started()!!)!!
            // With resumeBehavior Auto the player starts at the saved 300_000 ms without asking.
            assertEquals(300_000L, request.startPositionMs)
            tap("Mark watched")
            see("Unmark watched")
            // The prefix filter catches rows under the title id or any id that starts with it, so
            // a second row for the movie would show up as an extra entry.
            val rows = app.given { progress.snapshot() }.filter { it.titleId.startsWith("tt9100003") }
            // Exactly one row for the movie, and it is watched.
            assertEquals(listOf(true), rows.map { it.watched })
        }
    }
}
