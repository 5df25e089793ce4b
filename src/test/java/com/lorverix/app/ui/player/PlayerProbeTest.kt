package com.lorverix.app.ui.player

import android.os.Looper
import android.os.SystemClock
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.lorverix.app.LorverixApplication
import com.lorverix.app.testing.StandIns
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(sdk = [35], qualifiers = "w844dp-h390dp-xhdpi", shadows = [PacedAudioTrack::class])
class PlayerProbeTest {
    @get:Rule
    val rule = createEmptyComposeRule()
    private val app get() = ApplicationProvider.getApplicationContext<LorverixApplication>()

    @Test
    fun probe() {
        StandIns.account.addAccount("ada", "password1")
        runBlocking { app.container.accountApi.logIn("ada", "password1") }
        val rate = 8000; val samples = rate * 600
        val f = java.io.File(app.cacheDir, "long.wav")
        f.writeBytes(java.nio.ByteBuffer.allocate(44 + samples * 2).order(java.nio.ByteOrder.LITTLE_ENDIAN).apply {
            put("RIFF".toByteArray()); putInt(36 + samples * 2); put("WAVEfmt ".toByteArray())
            putInt(16); putShort(1); putShort(1); putInt(rate); putInt(rate * 2); putShort(2); putShort(16)
            put("data".toByteArray()); putInt(samples * 2)
            repeat(samples) { putShort((Math.sin(2 * Math.PI * 440 * it / rate) * 8000).toInt().toShort()) }
        }.array())
        val req = PlaybackRequest("tt9100001", "movie", null, "Probe", null, url = android.net.Uri.fromFile(f).toString())
        println("P a up=${SystemClock.uptimeMillis()}")
        ActivityScenario.launch<PlayerActivity>(PlayerLauncher.intent(app, req)).use {
            val p = PlayerSessionHub.session?.player
            println("P b up=${SystemClock.uptimeMillis()} st=${p?.playbackState} pos=${p?.currentPosition}")
            repeat(8) { i ->
                val t0 = SystemClock.uptimeMillis()
                rule.waitForIdle()
                val t1 = SystemClock.uptimeMillis()
                println("P $i idle $t0->$t1 st=${p?.playbackState} playing=${p?.isPlaying} pos=${p?.currentPosition} buf=${p?.bufferedPosition} err=${p?.playerError} pwr=${p?.playWhenReady}")
                Thread.sleep(100)
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            }
            Thread.getAllStackTraces().filter { it.key.name.contains("Playback") || it.key.name.contains("Test worker") || it.key.name=="main" || it.key.name.startsWith("SDK") }.forEach { (t, st) -> println("STACK ${t.name} ${t.state}\n" + st.take(60).joinToString("\n")) }
        }
    }
}
