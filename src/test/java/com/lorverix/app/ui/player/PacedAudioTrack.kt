package com.lorverix.app.ui.player

import android.media.AudioTimestamp
import android.media.AudioTrack
import android.os.SystemClock
import java.nio.ByteBuffer
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowAudioTrack

/**
 * Host stand-in: Robolectric's AudioTrack takes any amount of data and reports it all played at once, so ExoPlayer
 * runs through a whole stream in no time, or stalls. This one plays at the track's sample rate by the simulated
 * clock while playing, and takes only what fits in its buffer, as a device does; it gives no timestamps, so the
 * player goes by the playback head. Tests move the clock (ShadowLooper.idleFor).
 */
@Implements(AudioTrack::class)
class PacedAudioTrack : ShadowAudioTrack() {
    @field:RealObject
    private lateinit var track: AudioTrack
    private var playedFrames = 0L
    private var lastNs = -1L

    private fun written() = super.getPlaybackHeadPosition().toLong()

    @Implementation
    override fun getPlaybackHeadPosition(): Int {
        val now = SystemClock.uptimeMillis()
        if (lastNs >= 0 && track.playState == AudioTrack.PLAYSTATE_PLAYING) {
            playedFrames += (now - lastNs) * track.sampleRate / 1000
        }
        lastNs = now
        // An underrun stops the head where the writes end.
        playedFrames = minOf(playedFrames, written())
        return playedFrames.toInt()
    }

    @Implementation
    override fun native_write_native_bytes(buffer: ByteBuffer, offset: Int, size: Int, format: Int, blocking: Boolean): Int {
        getPlaybackHeadPosition()
        val frame = track.format.frameSizeInBytes
        val room = ((track.bufferSizeInFrames - (written() - playedFrames)) * frame).toInt().coerceAtLeast(0)
        return super.native_write_native_bytes(buffer, offset, minOf(size, room - room % frame), format, blocking)
    }

    @Implementation
    protected fun getTimestamp(@Suppress("UNUSED_PARAMETER") timestamp: AudioTimestamp): Boolean = false

    @Implementation
    override fun flush() {
        super.flush()
        playedFrames = 0
    }
}
