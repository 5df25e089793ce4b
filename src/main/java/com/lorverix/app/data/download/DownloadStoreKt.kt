/*
 * Picks the extension a download is saved under: the filename is checked first, then the URL, and
 * "mkv" is the fallback when neither ends in a listed video extension.
 */
package com.lorverix.app.data.download

/**
 * The file extensions a download may carry.
 */
private val DOWNLOAD_EXTENSIONS = setOf("mkv", "mp4", "avi", "m4v", "ts", "webm", "mov")

/**
 * Read the extension worth keeping out of a server-supplied name or URL.
 *
 * A token that is not a known video extension means the name has no useful one —
 * a stray ".Torrent" suffix yields "torrent" — so null is returned instead.
 */
private fun extOf(s: String?): String? {
    if (s.isNullOrEmpty()) return null
    // The query and fragment are cut off first, so "a.mp4?x=1" yields "mp4". A name with no dot
    // gives "", which then becomes null.
    val last = s.substringBefore('?').substringBefore('#').substringAfterLast('.', "").lowercase()
    return last.takeIf { it in DOWNLOAD_EXTENSIONS }
}

/** File extension for a download.
 *
 * The filename is checked before the URL, and "mkv" is used when neither
 * carries a known video extension.
 */
fun downloadExtension(url: String?, filename: String? = null): String =
    extOf(filename) ?: extOf(url) ?: "mkv"
