/*
 * Downloads one external subtitle with the shared OkHttp client and caps the body at 3 MB. It
 * stores a decoded UTF-8 copy in dir, paired with index. A non-successful status, a missing body
 * or any exception gives null.
 */
package com.lorverix.app.ui.player

import com.lorverix.app.ui.player.logic.HeaderPolicy
import com.lorverix.app.ui.player.logic.SubtitleCharset
import com.lorverix.app.ui.player.logic.SubtitleFormat
import okhttp3.Request
import java.io.File

/** Source arg for prepareOne. Carries (subtitle, host, headers, dir, index). Returns Pair(index, PreparedSub) or null. */
internal class PrepareSubtitleDownloadLambda(
    private val subtitle: ExternalSubtitle,
    private val host: String?,
    private val headers: Map<String, String>,
    private val dir: File,
    private val index: Int,
) {
    operator fun invoke(): Pair<Int, PlayerController.PreparedSub>? = runCatching {
        val request = Request.Builder().url(subtitle.url).apply {
            // Headers are attached only when the subtitle's host equals host, so they are not sent
            // to other servers.
            if (HeaderPolicy.hostOf(subtitle.url) == host) headers.forEach { header(it.key, it.value) }
        }.build()
        PlayerDependencies.httpClient.newCall(request).execute().use { response ->
            if (!response.isSuccessful) return@use null
            val source = response.body?.source() ?: return@use null
            // Responses larger than 3 MB are dropped.
            source.request(3L * 1024 * 1024 + 1)
            // request asks for one byte past the cap; if that many are buffered, the body exceeds
            // 3 MB, otherwise the buffer already holds the whole body.
            if (source.buffer.size > 3 * 1024 * 1024) return@use null
            val decoded = SubtitleCharset.decode(source.readByteArray(), subtitle.language)
            // The URL's extension wins; otherwise the first 512 decoded characters are sniffed.
            val format = SubtitleFormat.fromExtension(subtitle.url) ?: SubtitleFormat.sniff(decoded.text.take(512))
            val out = File(dir, "e${System.nanoTime()}.sub")
            out.writeBytes(decoded.text.toByteArray(Charsets.UTF_8))
            index to PlayerController.PreparedSub(out, format)
        }
    }.getOrNull()
}
