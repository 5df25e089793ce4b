/*
 * Imports a user-picked subtitle as a cached UTF-8 file. It reads the bytes in 16 KB chunks under
 * a size cap, decodes them, picks a format, and writes a copy under cacheDir/subs. Any exception
 * yields null.
 */
package com.lorverix.app.ui.player

import android.net.Uri
import android.provider.OpenableColumns
import com.lorverix.app.ui.player.logic.SubtitleCharset
import com.lorverix.app.ui.player.logic.SubtitleFormat
import java.io.ByteArrayOutputStream
import java.io.File

/** Reads a subtitle from a content Uri (at most 3 MB), decodes its charset, copies it to the cache and returns (name, format, local Uri). */
internal class AddSubtitleFileResultLambda(private val controller: PlayerController, private val uri: Uri) {
    operator fun invoke(): Triple<String, String, Uri>? = runCatching {
        // The provider's DISPLAY_NAME is tried first, then the Uri's last path segment, then a
        // fixed label; the chosen name also drives format detection.
        val name = controller.activity.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
            ?.use { if (it.moveToFirst()) it.getString(0) else null } ?: uri.lastPathSegment ?: "Subtitle file"
        val raw = controller.activity.contentResolver.openInputStream(uri)?.use { input ->
            val out = ByteArrayOutputStream()
            val buf = ByteArray(16 * 1024)
            while (true) {
                val n = input.read(buf)
                if (n < 0) break
                out.write(buf, 0, n)
                // The check runs after each write, so a file of exactly 3 MB is kept and reading
                // stops as soon as the total passes it.
                if (out.size() > 3 * 1024 * 1024) return@runCatching null
            }
            out.toByteArray()
        } ?: return@runCatching null
        val decoded = SubtitleCharset.decode(raw)
        // Sniffing the first 512 decoded characters happens only when the name's extension gives
        // null.
        val format = SubtitleFormat.fromExtension(name) ?: SubtitleFormat.sniff(decoded.text.take(512))
        val dir = File(controller.activity.cacheDir, "subs").apply { mkdirs() }
        val local = File(dir, "f${System.nanoTime()}.sub")
        // The copy is always UTF-8, whatever charset the source used.
        local.writeBytes(decoded.text.toByteArray(Charsets.UTF_8))
        Triple(name, format, Uri.fromFile(local))
    }.getOrNull()
}
