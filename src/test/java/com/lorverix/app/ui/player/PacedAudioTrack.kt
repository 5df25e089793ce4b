package com.lorverix.app.ui.player

import android.media.AudioTrack
import android.os.SystemClock
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowAudioTrack

/**
 * Host stand-in: Robolectric's AudioTrack reports every frame written as played at once, so a player runs through
 * its whole buffer in no time. This one plays written frames at the track's sample rate by the (simulated) clock,
 * only while playing, as a device does; the tests move that clock.
 */
@Implements(AudioTrack::class)
class PacedAudioTrack : ShadowAudioTrack() {
    @field:RealObject
    private lateinit var track: AudioTrack
    private var playedFrames = 0L
    private var lastMs = -1L
    private var calls = 0

    @Implementation
    override fun getPlaybackHeadPosition(): Int {
        val now = SystemClock.uptimeMillis()
        if (lastMs >= 0 && track.playState == AudioTrack.PLAYSTATE_PLAYING) {
            playedFrames += (now - lastMs) * track.sampleRate / 1000
        }
        lastMs = now
        if (calls++ < 20 || calls % 500 == 0) println("PACED ${Thread.currentThread().name} now=$now state=${track.playState} played=$playedFrames written=${super.getPlaybackHeadPosition()} rate=${track.sampleRate}")
        // An underrun stops the head where the writes end.
        playedFrames = minOf(playedFrames, super.getPlaybackHeadPosition().toLong())
        return playedFrames.toInt()
    }

    @Implementation
    override fun flush() {
        super.flush()
        playedFrames = 0
    }
}
