package com.lorverix.app.data.update

import java.io.File
import java.io.IOException
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Fetches the published update manifest and downloads the new APK.
 */
class Updater(
    private val http: OkHttpClient,
    private val baseUrl: String = DEFAULT_BASE_URL,
) {

    /**
     * Download the manifest. [UpdateException.message] is already suitable to show the user.
     */
    suspend fun fetchManifest(): UpdateManifest = withContext(Dispatchers.IO) {
        val request = Request.Builder()
            .url(baseUrl.trimEnd('/') + "/downloads/latest.json")
            .header("Accept", "application/json")
            .header("Cache-Control", "no-cache")
            .build()
        try {
            http.newCall(request).execute().use { response ->
                if (!response.isSuccessful) {
                    throw UpdateException("The update server answered with HTTP ${response.code}.")
                }
                // Only the first 64 KiB that the source buffers are read as the manifest.
                val body = response.body?.source()?.let { source ->
                    source.request(65536L)
                    source.buffer.readUtf8()
                }.orEmpty()
                UpdateManifest.parse(body)
                    ?: throw UpdateException("The update information was not valid.")
            }
        } catch (e: UpdateException) {
            // Caught before IOException so the specific message reaches the user instead of the
            // generic connection message.
            throw e
        } catch (e: IOException) {
            throw UpdateException("Could not reach the update server. Check your connection.")
        }
    }

    /**
     * The request that downloads [manifest]'s APK. The link must be on the same host as the
     * update server, and may not drop from HTTPS to plain HTTP.
     */
    @Throws(UpdateException::class)
    fun apkRequest(manifest: UpdateManifest): Request {
        val updateServer = baseUrl.toHttpUrlOrNull()
            ?: throw UpdateException("Bad update server address.")
        val apkUrl = manifest.apkUrl.toHttpUrlOrNull()
            ?: throw UpdateException("The update link was not valid.")

        val sameHost = apkUrl.host.equals(updateServer.host, ignoreCase = true)
        // An HTTP update server accepts a link of either scheme; an HTTPS server accepts only
        // HTTPS. The port is not compared.
        val noDowngradeToClearText = !updateServer.isHttps || apkUrl.isHttps
        if (!sameHost || !noDowngradeToClearText) {
            throw UpdateException("The update link points somewhere unexpected, so it was refused.")
        }
        return Request.Builder().url(apkUrl).build()
    }

    /**
     * Download the APK to [dest] and verify it against the manifest's SHA-256 before reporting
     * success. A corrupt or tampered download is deleted.
     *
     * [onProgress] reports 0..1 while a total size is known, and 1 once the file is saved.
     */
    suspend fun download(
        manifest: UpdateManifest,
        dest: File,
        onProgress: (Float) -> Unit = {},
    ): File = withContext(Dispatchers.IO) {
        // Runs before any file is touched, so a refused link leaves an existing dest in place.
        val request = apkRequest(manifest)

        dest.parentFile?.mkdirs()
        // Download into a side file; it is renamed to dest only once verified.
        val partial = File(dest.path + ".part")
        partial.delete()
        // Both are cleared up front, so a file at dest after this call is always one that passed
        // the checks below.
        dest.delete()

        try {
            http.newCall(request).execute().use { response ->
                if (!response.isSuccessful) {
                    throw UpdateException("The download failed (HTTP ${response.code}).")
                }
                val body = response.body ?: throw UpdateException("The download was empty.")

                // Prefer the server's length; fall back to the size the manifest publishes.
                val total = body.contentLength().takeIf { it > 0 } ?: manifest.sizeBytes
                val digest = MessageDigest.getInstance("SHA-256")
                var downloaded = 0L
                var lastReportedPercent = -1

                body.byteStream().use { input ->
                    partial.outputStream().use { output ->
                        val buffer = ByteArray(64 * 1024)
                        while (true) {
                            val read = input.read(buffer)
                            if (read < 0) break
                            output.write(buffer, 0, read)
                            digest.update(buffer, 0, read)
                            downloaded += read
                            if (total > 0) {
                                // Clamped because the body can run past the advertised length.
                                val fraction = (downloaded.toFloat() / total).coerceIn(0f, 1f)
                                val percent = ProgressThrottle.percent(fraction)
                                // Reports at most 101 times. For example, a 50 MiB file read in 64
                                // KiB chunks takes about 800 reads but reports at most 101 times.
                                if (percent != lastReportedPercent) {
                                    lastReportedPercent = percent
                                    onProgress(fraction)
                                }
                            }
                        }
                    }
                }

                // Skipped when the manifest publishes no size (0 or less).
                if (manifest.sizeBytes > 0 && downloaded != manifest.sizeBytes) {
                    throw UpdateException("The download was incomplete. Please try again.")
                }

                // Lower-case hex with two digits per byte, 64 characters for SHA-256; the
                // comparison ignores case anyway.
                val actual = digest.digest().joinToString("") { "%02x".format(it) }
                if (!actual.equals(manifest.sha256, ignoreCase = true)) {
                    // mismatch: this is corrupt or has been altered. Do not keep it.
                    throw UpdateException("The download did not match its checksum, so it was discarded.")
                }
            }

            // Rename only after both checks pass, so dest never holds an unverified file.
            if (!partial.renameTo(dest)) {
                throw UpdateException("Could not save the download.")
            }
            onProgress(1f)
            dest
        } catch (e: UpdateException) {
            // Every failure path removes the side file, leaving neither file behind.
            partial.delete()
            throw e
        } catch (e: IOException) {
            partial.delete()
            throw UpdateException("The download was interrupted. Please try again.")
        }
    }

    companion object {
        /** Default update server address. */
        const val DEFAULT_BASE_URL = "https://www.nimbusapp.example"

        /** The file name the APK is saved under. */
        fun apkFileName(manifest: UpdateManifest): String =
            "Nimbus-" + manifest.versionName.filter { it.isLetterOrDigit() || it == '.' || it == '-' } + ".apk"
    }

    /**
     * Maps a download fraction to a whole percent in 0..100, so progress is only reported
     * when that percent changes.
     */
    internal object ProgressThrottle {
        /**
         * Truncates rather than rounds, so 0.995 gives 99 and only a full download gives 100.
         */
        fun percent(fraction: Float): Int = (fraction.coerceIn(0f, 1f) * 100).toInt()
    }
}
