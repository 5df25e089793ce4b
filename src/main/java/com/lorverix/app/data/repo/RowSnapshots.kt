package com.lorverix.app.data.repo

import com.lorverix.app.domain.model.MetaPreview
import java.io.File
import java.security.MessageDigest
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * Persisted per-row catalog snapshots: one JSON file per key under [dir].
 * Reads ignore snapshots older than the given max age; each [put] with items re-writes the
 * snapshot, refreshing its modification time.
 */
class RowSnapshots(
    private val dir: File,
    private val nowMs: () -> Long = { System.currentTimeMillis() },
) {
    private val json = Json { ignoreUnknownKeys = true; isLenient = true }
    private val ser = ListSerializer(MetaPreview.serializer())

    /** Snapshot file for [key], named by the hex SHA-1 of the key. */
    private fun file(key: String): File {
        // Hashing gives every key a fixed-length, filesystem-safe file name.
        val hash = MessageDigest.getInstance("SHA-1").digest(key.toByteArray())
            .joinToString("") { "%02x".format(it) }
        return File(dir, "$hash.json")
    }

    // The default is 14 days, which is 1,209,600,000 ms.
    fun get(key: String, maxAgeMs: Long = 14L * 24 * 60 * 60 * 1000): List<MetaPreview>? = runCatching {
        val f = file(key)
        if (!f.isFile || nowMs() - f.lastModified() > maxAgeMs) return null
        // An empty stored list reads as null, the same as a missing snapshot.
        json.decodeFromString(ser, f.readText()).ifEmpty { null }
    }.getOrNull()

    fun put(key: String, items: List<MetaPreview>) {
        if (items.isEmpty()) return // never overwrite a good snapshot with an empty fetch
        // Write errors are swallowed, so the previous snapshot stays in place.
        runCatching {
            dir.mkdirs()
            val f = file(key)
            // Writing to a temp file first keeps readers from seeing a half-written snapshot.
            val tmp = File(dir, f.name + ".tmp")
            tmp.writeText(json.encodeToString(ser, items))
            if (!tmp.renameTo(f)) { f.delete(); tmp.renameTo(f) } // atomic-ish replace
        }
    }
}
