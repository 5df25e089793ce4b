/*
 * Builds renderers like the default factory, but wraps each text renderer it adds in a
 * DelayedTextRenderer that shares the controller's delayHolder.
 */
package com.lorverix.app.ui.player

import androidx.media3.exoplayer.DefaultRenderersFactory

import java.util.ArrayList

/** 自定义渲染器工厂 —— 把每条字幕渲染器包进 DelayedTextRenderer,让延迟在渲染层生效 */
internal class DelayedTextRenderersFactory(
    context: android.content.Context,
    private val controller: PlayerController,
) : DefaultRenderersFactory(context) {
    override fun buildTextRenderers(
        context: android.content.Context,
        output: androidx.media3.exoplayer.text.TextOutput,
        outputLooper: android.os.Looper,
        extensionRendererMode: Int,
        out: ArrayList<androidx.media3.exoplayer.Renderer>,
    ) {
        // The size before super marks where the new renderers start; e.g. 3 before and 4 after
        // wraps only index 3.
        val start = out.size
        super.buildTextRenderers(context, output, outputLooper, extensionRendererMode, out)
        // 只包 super 本次新增的字幕渲染器,延迟由 DelayedTextRenderer 施加
        for (i in start until out.size) out[i] = DelayedTextRenderer(out[i], controller.delayHolder)
    }
}
