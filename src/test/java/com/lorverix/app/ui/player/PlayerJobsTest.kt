/*
 * Drives the real player screen end to end. Each test builds a PlaybackRequest, launches
 * PlayerActivity with the Intent PlayerLauncher makes, taps controls found by their text or
 * content description, then polls the live Player from PlayerSessionHub until the expected state
 * shows. Every wait goes through waitUntil: it lets Compose settle, sleeps, then moves the main
 * looper's clock by the same step, so media time passes and the PacedAudioTrack shadow plays audio
 * at that pace. What the player saves (progress, subtitle style, aspect) is read back through
 * app.given.
 */
package com.lorverix.app.ui.player

import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.percentOffset
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import androidx.lifecycle.Lifecycle
import androidx.media3.common.C
import androidx.media3.common.Player
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.lorverix.app.data.account.AccountApi
import com.lorverix.app.data.account.MemorySessionStore
import com.lorverix.app.data.party.PartyApi
import com.lorverix.app.data.party.PartyController
import com.lorverix.app.domain.ContinueWatchingLogic
import com.lorverix.app.domain.SystemClock
import com.lorverix.app.domain.party.PartyLocalPlayback
import com.lorverix.app.testing.AppDriver
import com.lorverix.app.testing.StandIns
import java.io.File
import java.time.Duration
import kotlin.math.abs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import okhttp3.OkHttpClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * The player (J15) and its progress report (J8) through the real PlayerActivity and PlayerController, opened with
 * the Intent PlayerLauncher builds, against the addon stand-in's media (a 2 s WAV; Robolectric has no video
 * decoder). Under Robolectric the playback position follows the simulated clock, which [waitUntil] advances.
 */
@RunWith(AndroidJUnit4::class)
@Config(sdk = [35], qualifiers = "w844dp-h390dp-xhdpi", shadows = [PacedAudioTrack::class])
class PlayerJobsTest {
    /**
     * An empty rule, because activities are started by ActivityScenario and not by the rule
     * itself.
     */
    @get:Rule
    val rule = createEmptyComposeRule()

    private val app = AppDriver(rule)
    /**
     * Reads the current session on every access and throws if there is none, so it is only usable
     * after launch has seen playback start.
     */
    private val player: Player get() = PlayerSessionHub.session!!.player
    /**
     * The query on tone.wav sets the tone's length: secs=600 gives the 10:00 duration checked
     * below.
     */
    private val media get() = "${StandIns.addons.url}/media"

    private fun movie(url: String = "$media/tone.wav", subs: List<ExternalSubtitle> = emptyList()) = PlaybackRequest(
        mediaId = "tt9100001", type = "movie", episodeId = null, title = "The Lantern Run", subtitleLine = null,
        url = url, externalSubtitles = subs,
    )

    /** Harbor Lights S1E1 as the details screen builds it: the source's picked stream, subtitles, next episode. */
    private fun firstEpisode(): PlaybackRequest {
        // Installs the source first, because the gateway resolves the episode's stream and
        // subtitles from it.
        app.installCinema()
        // The seed has no URL. requestForEpisode fills it in for S1E1, and the !! fails the test
        // if no request comes back.
        val seed = PlaybackRequest("tt9200001", "series", null, "Harbor Lights", null, url = "")
        return runBlocking { PlayerDependencies.gateway!!.requestForEpisode(seed, "tt9200001:1:1", 8_000)!! }
    }

    /**
     * Returns only once the player is playing, so every test starts from a live session.
     */
    private fun launch(request: PlaybackRequest): ActivityScenario<PlayerActivity> =
        ActivityScenario.launch<PlayerActivity>(PlayerLauncher.intent(app.context, request))
            .also { waitUntil("playback") { PlayerSessionHub.session?.player?.isPlaying == true } }

    /** Lets the app run (the simulated clock moves with real time, 100 ms a step) until [done], at most 20 s. */
    private fun waitUntil(what: String, done: () -> Boolean) {
        // 200 steps of 100 ms each gives the 20 s cap.
        repeat(200) {
            rule.waitForIdle()
            if (done()) return
            // The real sleep lets background threads such as network and decoding move on; the
            // looper then advances 100 ms of simulated time to match.
            Thread.sleep(100)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        }
        // On timeout, collects the player's state and every text on screen for the failure
        // message.
        val p = PlayerSessionHub.session?.player
        // An empty substring matches every node that has a text or a content description; each
        // node reports its text if it has one, otherwise its description.
        val texts = rule.onAllNodes(hasText("", substring = true) or hasContentDescription("", substring = true), useUnmergedTree = true)
            .fetchSemanticsNodes().map { it.config.getOrElseNullable(SemanticsProperties.Text) { null } ?: it.config.getOrElseNullable(SemanticsProperties.ContentDescription) { null } }
        throw AssertionError("timed out waiting for $what; player ${p?.playbackState} playing=${p?.isPlaying} at ${p?.currentPosition} error=${p?.playerError}; screen: $texts")
    }

    /**
     * Searches the unmerged tree, so the texts of icons and children inside merged buttons are
     * found too.
     */
    private fun shows(m: SemanticsMatcher) = rule.onAllNodes(m, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()
    /**
     * Uses the matcher's own description as the label in the timeout message.
     */
    private fun waitFor(m: SemanticsMatcher) = waitUntil(m.description) { shows(m) }
    /** Taps the first node showing [text] (a button, or its icon's description). */
    private fun tap(text: String) = tapOn(app.text(text))
    /** Taps the first node whose text contains [part], e.g. a list choice ("● 1.5×"). */
    private fun tapChoice(part: String) = tapOn(hasText(part, substring = true))
    private fun tapOn(m: SemanticsMatcher) {
        waitFor(m)
        val node = rule.onAllNodes(m, useUnmergedTree = true).onFirst()
        // Scrolling fails on nodes outside a scrollable container, so its failure is ignored
        // before the click.
        runCatching { node.performScrollTo() } // in a side panel that scrolls
        node.performClick()
    }

    /**
     * Most tests pause first, so the position holds still while they work through the panels.
     */
    private fun pause() {
        tap("Pause")
        waitUntil("pause") { !player.isPlaying }
    }

    @Test
    fun playsPausesSeeksAndReportsWhereItStoppedToContinueWatching() {
        // A 600 s tone, so the seek bar spans 10:00.
        launch(movie("$media/tone.wav?secs=600")).use { s ->
            lateinit var activity: PlayerActivity
            s.onActivity { activity = it }
            pause()
            waitFor(hasContentDescription("Play"))
            // Clicks the middle of the bar: half of 600,000 ms is 300,000, which is 5:00.
            rule.onNode(hasContentDescription("Seek bar")).performTouchInput { click(percentOffset(0.5f, 0.5f)) }
            waitUntil("seek to 5:00") { abs(player.currentPosition - 300_000) < 1_000 }
            waitFor(hasText("5:00 / 10:00"))
            // +10s moves 300,000 to 310,000, the position the exit report must carry.
            tap("+10s")
            waitUntil("skip to 5:10") { abs(player.currentPosition - 310_000) < 1_000 }
            tap("Close")
            waitUntil("the player to close") { activity.isFinishing }
        } // (Robolectric leaves destroying a finished activity to the test: the scenario's close.)
        // The exit report lands in ProgressRepository, and Today's Continue watching picks it up with its progress.
        waitUntil("the exit report") {
            // Polls the saved progress, because the report is written after the activity closes.
            val progress = app.given { progress.snapshot() }
            // Computed with no dismissals and no episode lists; the movie's row must carry the
            // 600,000 ms duration and a position within 1 s of 310,000.
            ContinueWatchingLogic.compute(progress, emptyMap(), emptyMap(), SystemClock.todayEpochDay()).any {
                it.titleId == "tt9100001" && it.durationMs == 600_000L && abs(it.positionMs - 310_000) < 1_000
            }
        }
    }

    @Test
    fun externalSubtitlesAFileTheUserAddsStyleAndTiming() {
        // Two subtitle files from the source, one English and one Spanish.
        val subs = listOf(
            ExternalSubtitle("$media/en.srt", "eng", "English", "Stand-in Cinema", 0),
            ExternalSubtitle("$media/es.srt", "spa", "Español", "Stand-in Cinema", 0),
        )
        launch(movie(subs = subs)).use { s ->
            pause()
            // The audio has no language, so it counts as foreign: the preferred (English) subtitle comes on.
            waitUntil("English subtitles on") { selectedText() == "en" }
            // The panel lists each subtitle with its source name.
            tap("Subtitles")
            waitFor(hasText("English · Stand-in Cinema", substring = true))
            // The choice is checked by the selected track's language code "es", not by its label.
            tapChoice("Spanish")
            waitUntil("Spanish subtitles") { selectedText() == "es" }
            // Off disables the text track type, which selectedText reports as null.
            tapChoice("Off")
            waitUntil("subtitles off") { selectedText() == null }

            // A subtitle file the user picks (the document picker answers with a file).
            val file = File(app.context.cacheDir, "mine.srt").apply { writeText("1\n00:00:00,000 --> 00:00:01,500\nMine\n") }
            // Tapping starts the document picker; the shadow records that request instead of
            // showing a picker.
            tap("Add a subtitle file")
            s.onActivity {
                // Takes the recorded request so the test can answer it.
                val started = shadowOf(it).nextStartedActivityForResult
                assertEquals(Intent.ACTION_OPEN_DOCUMENT, started.intent.action)
                // Answers as the picker would, with the cache file's Uri.
                shadowOf(it).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
            }
            // The added file shows up as a track whose format id ends in "file:0", and the wait
            // lasts until that track is selected.
            waitUntil("the file's subtitle selected") { player.currentTracks.groups.any { g -> g.isSelected && (0 until g.length).any { g.isTrackSelected(it) && g.getTrackFormat(it).id!!.endsWith("file:0") } } }

            tap("Style")
            tapChoice("Large print")
            // Large print is saved to settings as a size scale of 1.6.
            waitUntil("the style saved") { app.given { settings.settings.first() }.subtitleSizeScale == 1.6f }
            tap("Timing")
            tap("+0.5s")
            // +0.5s shows up as a subtitle delay of half a second.
            waitFor(hasText("Subtitle delay +0.5 s", ignoreCase = true))
        }
    }

    /** Language of the selected text track, null with subtitles off. */
    private fun selectedText(): String? =
        if (C.TRACK_TYPE_TEXT in player.trackSelectionParameters.disabledTrackTypes) null
        else player.currentTracks.groups.firstOrNull { it.type == C.TRACK_TYPE_TEXT && it.isSelected }?.getTrackFormat(0)?.language

    @Test
    fun speedAspectHoldForDoubleSpeedAndSwipes() {
        // The default 2 s tone is enough, because the test checks only settings and gestures.
        launch(movie()).use { s ->
            pause()
            tap("Speed")
            tapChoice("1.5×")
            waitUntil("1.5x") { player.playbackParameters.speed == 1.5f }
            // Tapping Fit moves the aspect on to Stretch, which is also saved as the default.
            tap("Fit")
            waitFor(hasText("Aspect: Stretch"))
            waitUntil("the aspect saved") { app.given { settings.settings.first() }.defaultAspect.name == "Stretch" }
            tap("Speed") // closes the panel

            // Holding on the picture plays at 2x until released.
            rule.onRoot().performTouchInput { down(percentOffset(0.2f, 0.35f)) }
            // Moves Compose's clock past the hold delay while the finger is still down, so the
            // press counts as a hold.
            rule.mainClock.advanceTimeBy(700)
            waitUntil("2x while held") { player.playbackParameters.speed == 2f }
            rule.onRoot().performTouchInput { up() }
            // Releasing returns to the speed picked before, 1.5x, not to 1x.
            waitUntil("back to 1.5x") { player.playbackParameters.speed == 1.5f }

            // A swipe up on the left third raises the brightness.
            rule.onRoot().performTouchInput { swipe(percentOffset(0.1f, 0.6f), percentOffset(0.1f, 0.25f)) }
            // The swipe runs from 60% up to 25% of the height inside the left tenth of the screen;
            // the brightness overlay shows and the window brightness rises above half.
            waitFor(hasText("Brightness", substring = true))
            s.onActivity { assertTrue(it.window.attributes.screenBrightness > 0.5f) }
        }
    }

    @Test
    fun aStreamThatFailsShowsRetryAndTryAnotherWhichSwitchesInPlace() {
        launch(firstEpisode()).use {
            pause()
            tap("Streams")
            // This stream fails, and the error message replaces playback.
            tapChoice("Stand-in 480p")
            waitFor(hasText("This stream is gone"))
            // Retrying the same stream gives the same error.
            tap("Retry")
            waitFor(hasText("This stream is gone"))
            tap("Try another")
            tapChoice("1080p")
            // The new stream must play from tone.wav with the error gone, so the switch happens in
            // the same player.
            waitUntil("the 1080p stream playing") { player.isPlaying && player.currentMediaItem?.localConfiguration?.uri.toString().endsWith("tone.wav") }
            assertFalse(shows(hasText("This stream is gone")))
        }
    }

    @Test
    fun theNextEpisodePlaysOnWhenOneEnds() {
        // No pause here: S1E1 has to play to its end for the next episode to start.
        launch(firstEpisode()).use {
            // S1E2 is recognised by "The Keeper" in the metadata subtitle.
            waitUntil("S1E2 loaded") { player.mediaMetadata.subtitle?.toString()?.contains("The Keeper") == true }
            waitUntil("S1E2 playing") { player.isPlaying }
        }
        // S1E1 ran to its end: reported as watched.
        val e1 = app.given { progress.snapshot() }.first { it.titleId == "tt9200001" && it.episode == 1 }
        // The finished episode was saved as watched.
        assertTrue(e1.watched)
    }

    @Test
    fun sleepTimerStatsAndLock() {
        // A 4 s tone, so the end-of-episode timer fires within the wait.
        launch(movie("$media/tone.wav?secs=4")).use {
            pause()
            tap("More")
            tap("End of episode")
            waitFor(hasText("Sleep at end of episode"))
            waitFor(hasText("Off")) // the open panel redraws after the pick
            tapChoice("Stats for nerds")
            waitFor(hasText("Buffer ahead:", substring = true))
            tap("More") // closes the panel
            tap("Play")
            // The timer pauses before the end: the player is not playing, yet has not reached
            // STATE_ENDED.
            waitUntil("the sleep timer's pause") { !player.isPlaying && player.playbackState != Player.STATE_ENDED }
            // The pause lands between 3.0 and 3.9 s of the 4 s tone.
            assertTrue(player.currentPosition in 3_000L..3_900L)

            // Locking hides the other controls, Close among them, until Unlock is tapped.
            tap("Lock")
            waitFor(hasText("Unlock"))
            assertFalse(shows(hasText("Close")))
            tap("Unlock")
            waitFor(hasText("Close"))
        }
    }

    @Test
    fun pictureInPictureAndBackgroundAudioThroughTheMediaSession() {
        launch(movie("$media/tone.wav?secs=30")).use { s ->
            // The player's session is published to PlayerService, which serves it to media controllers.
            val started = shadowOf(app.context).nextStartedService
            // Launching the player starts PlayerService.
            assertEquals(PlayerService::class.java.name, started.component!!.className)
            // Builds the service from the intent that started it and runs its start command; the
            // hub's session must then be in its list.
            val service = Robolectric.buildService(PlayerService::class.java, started).create().startCommand(0, 1).get()
            assertTrue(service.sessions.contains(PlayerSessionHub.session))

            // Leaving the app while playing keeps the audio going, without video.
            s.moveToState(Lifecycle.State.CREATED)
            // Stopping the activity (CREATED) disables the video track type while audio keeps
            // playing.
            waitUntil("background") { C.TRACK_TYPE_VIDEO in player.trackSelectionParameters.disabledTrackTypes }
            assertTrue(player.isPlaying)
            s.moveToState(Lifecycle.State.RESUMED)
            // Resuming turns video back on.
            waitUntil("foreground") { C.TRACK_TYPE_VIDEO !in player.trackSelectionParameters.disabledTrackTypes }

            tap("PiP")
            // The PiP control puts the activity into picture-in-picture mode.
            s.onActivity { assertTrue(it.isInPictureInPictureMode) }
            // The PiP window's play/pause action.
            app.context.sendBroadcast(Intent("com.lorverix.app.player.PIP_TOGGLE").setPackage(app.context.packageName))
            // The broadcast is sent only to the app's own package, and it pauses playback.
            waitUntil("paused from the PiP action") { !player.isPlaying }
        }
    }

    @Test
    fun partyPanelStartsARoomAndJoinsOneByCode() {
        // Both accounts are created on the account server, so two users can log in.
        StandIns.account.addAccount("ada", "password1")
        StandIns.account.addAccount("bob", "password1")
        // The app itself is signed in as ada; she hosts the first room.
        app.given { accountApi.logIn("ada", "password1") }
        launch(movie()).use {
            pause()
            tap("More")
            tap("Start a watch party")
            waitFor(hasText("Host"))
            val code = partyCodeShown()
            // The code shown is six capital letters.
            assertTrue(code.matches(Regex("[A-Z]{6}")))
            tap("Copy link")
            val clip = (app.context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!
            // The copied link holds the same code.
            assertTrue(clip.getItemAt(0).text.contains(code))
            tap("End party")
            waitFor(hasText("You ended the watch party."))

            // Bob hosts elsewhere; joining his room by code, typed loosely.
            val bob = AccountApi(OkHttpClient(), MemorySessionStore(), StandIns.account.url)
            // Bob has his own AccountApi and memory session store, so the two users hold separate
            // sessions on one server.
            runBlocking { bob.logIn("bob", "password1") }
            // The Unconfined main dispatcher runs bob's callbacks at once, off the main looper.
            val host = PartyController(PartyApi(bob), app.container.scope, main = Dispatchers.Unconfined)
            // Bob's playback provider always returns the same PartyLocalPlayback for the same
            // title the app plays.
            host.bind({ PartyLocalPlayback(0, false, "tt9100001", null) }, {})
            host.start("tt9100001", null, 0, false)
            // Waits up to 5 s for bob's room to become active, then takes its code.
            val bobCode = runBlocking { withTimeout(5_000) { host.state.first { it.active } } }.code!!
            // Typed as lower case with a dash after every three letters, e.g. "ABCDEF" becomes
            // "abc-def", so joining must accept that form.
            rule.onNode(hasSetTextAction()).performTextInput(bobCode.lowercase().chunked(3).joinToString("-"))
            tap("Join")
            // Once joined, the panel names the host being followed and shows the guest role.
            waitFor(hasText("Following bob", substring = true))
            waitFor(hasText("Guest"))
            // Bob leaves, which ends his side of the room.
            host.leave()
        }
    }

    /** The six-letter code the panel shows (its accessibility text spells it out). */
    private fun partyCodeShown(): String =
        rule.onAllNodes(hasContentDescription("Party code", substring = true)).fetchSemanticsNodes().first()
            .config[SemanticsProperties.ContentDescription].first()
            .removePrefix("Party code ").replace(" ", "")
}
