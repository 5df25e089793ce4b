package com.lorverix.app.data.download

import com.lorverix.app.domain.DownloadItem
import com.lorverix.app.domain.DownloadState
import com.lorverix.app.testing.StandIns
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

/** J28: downloading a stream to a file through the public calls, against the addon stand-in's media. */
class DownloadTransferTest {
    @get:Rule
    val tmp = TemporaryFolder()

    // What went over the wire: the Range header sent and the status that came back.
    private val seen = mutableListOf<Pair<String?, Int>>()
    private val client = OkHttpClient.Builder()
        .addNetworkInterceptor { chain -> chain.proceed(chain.request()).also { seen += chain.request().header("Range") to it.code } }
        .build()

    @Test
    fun downloadsResumesRestartsAndChecksTheSize() = runBlocking {
        StandIns.start()
        val media = "${StandIns.addons.url}/media/tone.wav"
        val whole = client.newCall(Request.Builder().url(media).build()).execute().use { it.body!!.bytes() }
        val store = DownloadStore(tmp.root)
        val transfer = DownloadTransfer(client, store)
        val ext = downloadExtension(media)
        fun item(id: String) = DownloadItem(DownloadItem.key("movie", "tt1", id), "Tone", sizeBytes = null)

        val full = transfer.run(item("a"), media, ext)
        assertEquals(DownloadState.Done to whole.size.toLong(), full.state to full.sizeBytes)
        assertArrayEquals(whole, store.localFileFor(full, ext)!!.readBytes())

        // Cut mid-way: the bytes stay in the .part file, and the next run asks for the rest (206).
        val cut = item("b")
        assertThrows(DownloadTransferException::class.java) { runBlocking { transfer.run(cut, "$media?cut=10000", ext) } }
        val kept = store.partFile(cut, ext).length()
        assertTrue(kept in 1 until whole.size)
        assertNull(store.localFileFor(cut, ext))
        seen.clear()
        val resumed = transfer.run(cut, media, ext)
        assertEquals(listOf("bytes=$kept-" to 206), seen)
        assertArrayEquals(whole, store.localFileFor(resumed, ext)!!.readBytes())

        // A server that ignores Range answers 200: the stale part is dropped and the file starts over.
        val stale = item("c")
        store.partFile(stale, ext).writeBytes(ByteArray(5000) { 7 })
        seen.clear()
        val restarted = transfer.run(stale, "$media?norange", ext)
        assertEquals(listOf("bytes=5000-" to 200), seen)
        assertArrayEquals(whole, store.localFileFor(restarted, ext)!!.readBytes())

        // A known size the stream doesn't reach is a failure, not a finished file.
        val wrong = item("d").copy(sizeBytes = whole.size + 100L)
        val e = assertThrows(DownloadTransferException::class.java) { runBlocking { transfer.run(wrong, "$media?chunked", ext) } }
        assertEquals("The transfer stopped at ${whole.size} of ${whole.size + 100} bytes.", e.message)
        assertNull(store.localFileFor(wrong, ext))
    }
}
