package com.lorverix.app.ui.player

import com.lorverix.app.ui.player.logic.AutoSubtitleMode
import com.lorverix.app.ui.player.logic.ErrorAction
import com.lorverix.app.ui.player.logic.ErrorClassifier
import com.lorverix.app.ui.player.logic.ErrorKind
import com.lorverix.app.ui.player.logic.GestureMath
import com.lorverix.app.ui.player.logic.HeaderPolicy
import com.lorverix.app.ui.player.logic.NextEpisodeTiming
import com.lorverix.app.ui.player.logic.NextEpisodeTiming.Phase
import com.lorverix.app.ui.player.logic.SelectionPrefs
import com.lorverix.app.ui.player.logic.SleepChoice
import com.lorverix.app.ui.player.logic.SleepTimer
import com.lorverix.app.ui.player.logic.SubtitleChoice
import com.lorverix.app.ui.player.logic.TrackInfo
import com.lorverix.app.ui.player.logic.TrackKind
import com.lorverix.app.ui.player.logic.TrackSelection
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The player's rules: next-episode timing, error wording, track choice, gestures, sleep timer, header policy. */
class PlayerRulesTest {

    @Test
    fun nextEpisodeOfferAndCountdown() {
        val hour = 3_600_000L
        fun at(left: Long, duration: Long = hour, next: Boolean = true, dismissed: Boolean = false, auto: Boolean = true) =
            NextEpisodeTiming.phase(duration - left, duration, next, dismissed, auto, 10_000)
        // Hidden: no next episode, dismissed, more than 45 s left, or a title under 3 min.
        assertEquals(Phase.Hidden, at(30_000, next = false))
        assertEquals(Phase.Hidden, at(30_000, dismissed = true))
        assertEquals(Phase.Hidden, at(46_000))
        assertEquals(Phase.Hidden, at(30_000, duration = 170_000))
        // The offer, then the countdown in its last 10 s (rounded up) when autoplay is on; never with it off.
        assertEquals(Phase.Offer, at(45_000))
        assertEquals(Phase.Countdown(10), at(9_001))
        assertEquals(Phase.Countdown(0), at(-500))
        assertEquals(Phase.Offer, at(5_000, auto = false))
    }

    @Test
    fun errorsAreClassifiedByStatusFirstAndOfferTheRightAction() {
        // A refused or missing link blames the stream: try another.
        assertEquals(ErrorKind.LINK_EXPIRED, ErrorClassifier.classify(2004, 404))
        assertEquals(ErrorKind.LINK_EXPIRED, ErrorClassifier.classify(2004, 400))
        val gone = ErrorClassifier.copy(ErrorKind.LINK_EXPIRED, 404)
        assertEquals("This stream is gone", gone.title)
        assertEquals(ErrorAction.TRY_ANOTHER, gone.primary)
        // Server trouble, throttling and a status-less HTTP failure are the network: retried, then Retry.
        assertEquals(ErrorKind.NETWORK, ErrorClassifier.classify(2004, 503))
        assertEquals(ErrorKind.NETWORK, ErrorClassifier.classify(2004, 429))
        assertEquals(ErrorKind.NETWORK, ErrorClassifier.classify(2004, null))
        assertEquals(ErrorAction.RETRY, ErrorClassifier.copy(ErrorKind.NETWORK).primary)
        // Without a listed status the error code decides.
        assertEquals(ErrorKind.MALFORMED, ErrorClassifier.classify(3001, 302))
        assertEquals(ErrorKind.UNSUPPORTED, ErrorClassifier.classify(4003, null))
        assertEquals(ErrorKind.OTHER, ErrorClassifier.classify(9999, null))
    }

    private fun audio(key: String, lang: String?, default: Boolean = false) =
        TrackInfo(key, TrackKind.AUDIO, lang, isDefault = default)

    private fun text(key: String, lang: String?, forced: Boolean = false, external: Boolean = false) =
        TrackInfo(key, TrackKind.TEXT, lang, isForced = forced, isExternal = external)

    @Test
    fun tracksAreChosenByPreferredLanguage() {
        // Audio: the best preferred language, the default track breaking a tie; no match keeps the stream's default.
        val tracks = listOf(audio("a", "de", default = true), audio("b", "ja"), audio("c", "ja", default = true))
        assertEquals("c", TrackSelection.chooseAudio(tracks, listOf("jpn", "de")))
        assertNull(TrackSelection.chooseAudio(tracks, listOf("fr")))

        val prefs = SelectionPrefs(listOf("en"), listOf("en"))
        val subs = listOf(text("s1", "fr"), text("s2", "eng", external = true), text("s3", "en", forced = true))
        // Off unless needed: English audio needs no English subtitles; Japanese audio does, external ones only
        // when allowed.
        assertEquals(SubtitleChoice.Off, TrackSelection.chooseSubtitle(subs, "en", prefs))
        assertEquals(SubtitleChoice.Track("s2"), TrackSelection.chooseSubtitle(subs.dropLast(1), "ja", prefs))
        assertEquals(SubtitleChoice.Off, TrackSelection.chooseSubtitle(subs.dropLast(1), "ja", prefs.copy(autoUseExternal = false)))
        // Forced only: just the forced track.
        assertEquals(SubtitleChoice.Track("s3"), TrackSelection.chooseSubtitle(subs, "en", prefs.copy(mode = AutoSubtitleMode.FORCED_ONLY)))
        // What the user chose for the title before wins; "off" over any language.
        assertEquals(SubtitleChoice.Track("s1"), TrackSelection.applyRemembered(subs, "fra", false, prefs))
        assertEquals(SubtitleChoice.Off, TrackSelection.applyRemembered(subs, "fr", true, prefs))
        assertNull(TrackSelection.applyRemembered(subs, "de", false, prefs))
    }

    @Test
    fun gesturesScrubAndLevel() {
        // A full-width swipe scrubs two minutes (or the whole of a shorter title), clamped to the title.
        assertEquals(60_000L, GestureMath.scrubTarget(30_000, 270f, 1080f, 3_600_000))
        assertEquals(60_000L, GestureMath.scrubTarget(30_000, 1080f, 1080f, 60_000))
        assertEquals(0L, GestureMath.scrubTarget(30_000, -1080f, 1080f, 3_600_000))
        assertEquals(30_000L, GestureMath.scrubTarget(30_000, 500f, 0f, 3_600_000))
        // Up raises brightness / volume, clamped; the side thirds pick which.
        assertEquals(0.775f, GestureMath.levelAfterDrag(0.5f, -250f, 1000f), 1e-4f)
        assertEquals(1f, GestureMath.levelAfterDrag(0.5f, -1000f, 1000f))
        assertEquals(GestureMath.Zone.LEFT, GestureMath.zoneOf(100f, 900f))
        assertEquals(GestureMath.Zone.CENTER, GestureMath.zoneOf(300f, 900f))
        assertEquals(GestureMath.Zone.RIGHT, GestureMath.zoneOf(700f, 900f))
    }

    @Test
    fun sleepTimerFiresOnce() {
        val timer = SleepTimer()
        timer.start(SleepChoice.Minutes(15), 1_000)
        assertEquals("Sleep in 10:00", SleepTimer.status(timer.active, timer.remainingMs(301_000)))
        assertFalse(timer.tick(900_999, 0, 0))
        assertTrue(timer.tick(901_000, 0, 0))
        assertFalse(timer.tick(901_500, 0, 0))
        // At the end of the episode: only once the duration is known and within a second of it.
        timer.start(SleepChoice.EndOfEpisode, 0)
        assertFalse(timer.tick(0, 5_000, 0))
        assertFalse(timer.tick(0, 58_000, 60_000))
        assertTrue(timer.tick(0, 59_000, 60_000))
    }

    @Test
    fun streamHeadersGoOnlyWhereTheyBelong() {
        val subtitleOnly = setOf("subs.example")
        assertTrue(HeaderPolicy.shouldApply("cdn.example", "https", "CDN.example", subtitleOnly))
        assertTrue(HeaderPolicy.shouldApply("other.example", "http", "cdn.example", subtitleOnly))
        assertFalse(HeaderPolicy.shouldApply("subs.example", "https", "cdn.example", subtitleOnly))
        assertFalse(HeaderPolicy.shouldApply("cdn.example", "file", "cdn.example", subtitleOnly))
    }
}
