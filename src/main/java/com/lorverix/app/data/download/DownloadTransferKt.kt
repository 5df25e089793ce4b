/*
 * Looks up a download's finished data file through the store and returns it only when it exists on
 * disk.
 */
package com.lorverix.app.data.download

import com.lorverix.app.domain.DownloadItem
import java.io.File

/** The finished data file, or null when it doesn't exist. */
fun DownloadStore.localFileFor(
    item: DownloadItem,
    ext: String = "mkv",
): File? {
    val file = dataFile(item, ext)
    return if (file.exists()) file else null
}
