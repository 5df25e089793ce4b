/*
 * Streams a download into the store's part file and hands the finished item to the store. When the
 * server answers 206, the transfer resumes from the bytes already on disk. Progress is reported
 * after every chunk. I/O failures surface as DownloadTransferException.
 */
package com.lorverix.app.data.download

import com.lorverix.app.domain.DownloadItem
import java.io.FileOutputStream
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * The raw transfer of a download: `GET url`, with a `Range` header when the
 * target's `.part` file already holds bytes, so an interrupted download is
 * resumed where the server allows it.
 *
 * `ext` is the extension the part and finished files are named with.
 */
class DownloadTransfer(
    private val client: OkHttpClient,
    private val store: DownloadStore,
) {
    suspend fun run(
        item: DownloadItem,
        url: String,
        ext: String,
        onProgress: (bytes: Long, total: Long?) -> Unit = { _, _ -> },
    ): DownloadItem = withContext(Dispatchers.IO) {
        val tmp = store.partFile(item, ext)
        tmp.parentFile?.mkdirs()
        // A leftover part file sets the resume offset. For example, 1000 bytes on disk sends
        // "Range: bytes=1000-".
        var got = if (tmp.exists()) tmp.length() else 0L

        val request = Request.Builder()
            .url(url)
            .apply { if (got > 0) header("Range", "bytes=$got-") }
            .build()

        try {
            client.newCall(request).execute().use { resp ->
                if (!resp.isSuccessful) throw DownloadTransferException("The server answered ${resp.code}.")
                // 206 when the server honoured the Range header; otherwise the
                // file is served from the very beginning and must be restarted.
                val resumed = resp.code == 206 && got > 0
                if (!resumed) {
                    got = 0
                    // A 200 reply carries the whole file, so the old part bytes are discarded and
                    // counting restarts at zero.
                    tmp.delete()
                }
                val body = resp.body ?: throw DownloadTransferException("The server sent an empty response.")
                val contentLength = body.contentLength()
                // The total includes the bytes already on disk: 1000 held plus a 4000-byte body
                // gives 5000. When the body length is unknown, the item's recorded size is used,
                // which may be null.
                val total = if (contentLength >= 0) got + contentLength else item.sizeBytes

                var done = got
                val buf = ByteArray(64 * 1024)
                // The stream appends only when resuming; otherwise it truncates the file.
                FileOutputStream(tmp, resumed).use { out ->
                    body.byteStream().use { input ->
                        while (true) {
                            val n = input.read(buf)
                            if (n < 0) break
                            out.write(buf, 0, n)
                            done += n
                            onProgress(done, total)
                        }
                    }
                }
                // When a total is known, a short or overlong stream is an error. With no total,
                // any length is accepted.
                if (total != null && done != total) {
                    throw DownloadTransferException("The transfer stopped at $done of $total bytes.")
                }
                store.complete(
                    item.copy(sizeBytes = item.sizeBytes ?: done, downloadedBytes = done),
                    ext,
                )
            }
        } catch (e: IOException) {
            // IOExceptions from the call or the streams are wrapped here.
            // DownloadTransferException is not an IOException, so it passes through unchanged.
            throw DownloadTransferException("The connection failed: ${e.message ?: "unknown error"}")
        }
    }
}
