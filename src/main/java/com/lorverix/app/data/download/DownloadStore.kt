/*
 * Saves a list of download items as a JSON index under a root directory, and maps each item key to
 * the folders and file names of its finished and partial files. save writes the whole list through
 * Entry and IndexFile, and load reads it back. partFile and dataFile create the title folder when
 * needed. complete renames the partial file to the finished name and marks the item Done, while
 * delete and bytesOnDisk find an item's files by its base name followed by a dot.
 */
package com.lorverix.app.data.download

import com.lorverix.app.domain.DownloadItem
import com.lorverix.app.domain.DownloadState
import java.io.File
import java.io.IOException
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.encodeToString
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

/**
 * Download layout:
 *
 *   <root>/index.json                                   metadata (schema-versioned)
 *   <root>/<kind>/<titleSafe>/<itemSafe>.<ext>          finished file
 *   <root>/<kind>/<titleSafe>/<itemSafe>.<ext>.part     partial file
 *
 * `kind` and `titleSafe` come from the first two `|`-separated parts of the item key; `itemSafe` from its last part.
 */
class DownloadStore(private val root: File, private val now: () -> Long = System::currentTimeMillis) {

    private companion object {
        const val SCHEMA = 1
        /**
         * ignoreUnknownKeys lets an index that carries extra fields still decode.
         */
        val json = Json { ignoreUnknownKeys = true; prettyPrint = true }
    }

    private val indexFile: File get() = File(root, "index.json")

    fun load(): List<DownloadItem> {
        if (!indexFile.exists()) return emptyList()
        return try {
            // Any read or decode failure lands in the catch, so a corrupt index acts like a
            // missing one and yields an empty list.
            json.decodeFromString<IndexFile>(indexFile.readText()).items.map { it.toItem() }
        } catch (e: Exception) {
            emptyList()
        }
    }

    @Throws(IOException::class)
    fun save(items: List<DownloadItem>) {
        root.mkdirs()
        // Each call overwrites the index with the full list, so callers must pass every item they
        // want to keep. The mkdirs call lets the first save succeed on a new root.
        indexFile.writeText(json.encodeToString(IndexFile(schema = SCHEMA, items = items.map { Entry.from(it) })))
    }

    /** `<kind>/<titleSafe>/<itemSafe>.<ext>.part` — partial file. */
    fun partFile(item: DownloadItem, ext: String): File =
        File(titleDir(item).apply { mkdirs() }, "${fileBase(item)}.$ext.part")

    /** `<kind>/<titleSafe>/<itemSafe>.<ext>` — finished file. */
    fun dataFile(item: DownloadItem, ext: String): File =
        File(titleDir(item).apply { mkdirs() }, "${fileBase(item)}.$ext")

    fun complete(item: DownloadItem, ext: String): DownloadItem {
        val part = partFile(item, ext)
        val data = dataFile(item, ext)
        // When the partial file exists, its length replaces the stored counter because it shows
        // what actually reached disk.
        val actualBytes = if (part.exists()) part.length() else item.downloadedBytes
        // Deleting an existing finished file first frees the target name for the rename, and
        // failures in either step are swallowed.
        runCatching { if (data.exists()) data.delete() }
        runCatching { part.renameTo(data) }
        // A known sizeBytes is kept; otherwise the measured byte count becomes the size.
        return item.copy(sizeBytes = item.sizeBytes ?: actualBytes, state = DownloadState.Done, downloadedBytes = actualBytes, error = null)
    }

    /** Deletes all files of an item, then its title directory once it is empty. */
    fun delete(item: DownloadItem): Boolean {
        val dir = titleDir(item)
        // The trailing dot in the prefix stops base "ep1" from matching "ep10.mp4". Calling
        // f.delete() before "|| acc" makes sure every file is tried, and the result is true if any
        // deletion worked.
        val deleted = dir.listFiles()
            ?.filter { it.name.startsWith("${fileBase(item)}.") }
            ?.fold(false) { acc, f -> f.delete() || acc } ?: false
        // The folder is removed only when listing it returns no entries, so files of other items
        // under the same title stay in place.
        runCatching {
            dir.listFiles()?.takeIf { it.isEmpty() }?.let { dir.delete() }
        }
        return deleted
    }

    /** Free disk space available at the root's mount point. */
    fun freeBytes(): Long = root.usableSpace

    /** Size of the largest file on disk for [item] (finished or partial), or null when there is none. */
    fun bytesOnDisk(item: DownloadItem): Long? {
        val dir = titleDir(item)
        return dir.listFiles()
            ?.filter { it.name.startsWith("${fileBase(item)}.") }
            ?.maxOfOrNull { it.length() }
    }

    // ---------- paths ----------
    private fun titleDir(item: DownloadItem): File {
        // A key "video|My Show|ep 1" gives root/video/My_Show. A key with no "|" falls back to
        // "unknown" for the title folder.
        val parts = item.key.split("|")
        val kindSafe = safeName(parts.getOrNull(0) ?: "other")
        val titleSafe = safeName(parts.getOrNull(1) ?: "unknown")
        return File(File(root, kindSafe), titleSafe)
    }
    /**
     * Only the last segment is used, so key "a|b|c|d" puts base "d" under a/b, and a key without
     * "|" uses the whole key.
     */
    private fun fileBase(item: DownloadItem): String = safeName(item.key.split("|").last())
    /**
     * Runs of characters other than letters, digits, dot, underscore and hyphen become one
     * underscore, edge underscores are trimmed and the result is cut to 96 characters. "Hello
     * World!" becomes "Hello_World", and a blank or all-dot result becomes "item".
     */
    private fun safeName(raw: String): String =
        raw.replace(Regex("[^A-Za-z0-9._-]+"), "_").trim('_').take(96)
            .let { if (it.isBlank() || it.all { c -> c == '.' }) "item" else it }

    @Serializable
    private data class IndexFile(val schema: Int = SCHEMA, val items: List<Entry> = emptyList())

    @Serializable
    private data class Entry(
        val key: String,
        val title: String,
        val sizeBytes: Long? = null,
        val downloadedBytes: Long = 0L,
        val state: String = "Queued",
        val queuedAt: Long = 0L,
        val error: String? = null,
        @SerialName("v") val version: Int = SCHEMA,
    ) {
        /**
         * A stored state name that matches no DownloadState value is read back as Queued instead
         * of failing the whole load.
         */
        fun toItem() = DownloadItem(
            key = key, title = title, sizeBytes = sizeBytes,
            state = runCatching { DownloadState.valueOf(state) }.getOrDefault(DownloadState.Queued),
            downloadedBytes = downloadedBytes, queuedAt = queuedAt, error = error,
        )
        companion object {
            // The state is stored by its enum name, which toItem parses back.
            fun from(i: DownloadItem) = Entry(
                key = i.key, title = i.title, sizeBytes = i.sizeBytes, downloadedBytes = i.downloadedBytes,
                state = i.state.name, queuedAt = i.queuedAt, error = i.error,
            )
        }
    }
}
