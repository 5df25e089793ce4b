/*
 * Wraps a renderer so it renders at a position shifted by a delay read from a shared holder.
 */
package com.lorverix.app.ui.player

import androidx.media3.exoplayer.ForwardingRenderer
import androidx.media3.exoplayer.Renderer

/**
 * 包装文字渲染器，按 [SubtitleDelayHolder] 的延迟偏移渲染位置。
 */
class DelayedTextRenderer(
    delegate: Renderer,
    private val holder: SubtitleDelayHolder,
) : ForwardingRenderer(delegate) {

    override fun render(positionUs: Long, elapsedRealtimeUs: Long) {
        // Delay is read on every call, so changes apply at once; at 5,000,000 µs with a 500,000 µs
        // delay, the delegate renders 4,500,000, so cues appear later.
        super.render(positionUs - holder.delayUs(), elapsedRealtimeUs)
    }
}
