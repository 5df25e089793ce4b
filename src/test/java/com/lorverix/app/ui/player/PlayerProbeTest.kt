package com.lorverix.app.ui.player

import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.lorverix.app.LorverixApplication
import com.lorverix.app.testing.StandIns
import java.time.Duration
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(sdk = [35], qualifiers = "w844dp-h390dp-xhdpi")
class PlayerProbeTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    private val app get() = ApplicationProvider.getApplicationContext<LorverixApplication>()

    @Test
    fun probe() {
        val req = PlaybackRequest(
            mediaId = "tt9100001", type = "movie", episodeId = null, title = "Probe", subtitleLine = null,
            url = "${StandIns.addons.url}/media/tone.wav",
        )
        println("t0=${android.os.SystemClock.uptimeMillis()}")
        ActivityScenario.launch<PlayerActivity>(PlayerLauncher.intent(app, req)).use { sc ->
            println("t1=${android.os.SystemClock.uptimeMillis()} state=${PlayerSessionHub.session?.player?.playbackState}")
            Thread.sleep(2000)
            println("t2=${android.os.SystemClock.uptimeMillis()} state=${PlayerSessionHub.session?.player?.playbackState}")
            rule.waitForIdle()
            println("t3=${android.os.SystemClock.uptimeMillis()} state=${PlayerSessionHub.session?.player?.playbackState} sc=${sc.state}")
            repeat(30) { i ->
                if (i == 5) { rule.onNodeWithContentDescription("Pause").performClick() }
                println("sc=${sc.state} up=${android.os.SystemClock.uptimeMillis()}")
                val p = PlayerSessionHub.session?.player
                println("t=$i state=${p?.playbackState} playing=${p?.isPlaying} pos=${p?.currentPosition} dur=${p?.duration} err=${p?.playerError}")
                Thread.sleep(100)
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            }
        }
    }
}
