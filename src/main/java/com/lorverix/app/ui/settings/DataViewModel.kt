/*
 * Backs the Settings data actions: measuring and clearing caches, clearing watch history,
 * resetting the app, exporting data and building a debug report. Each action launches in
 * viewModelScope, moves file, database and cache work to Dispatchers.IO, then sets a status string
 * in message for the UI to show until clearMessage nulls it. Actions that change the cache
 * directory end by calling refreshSize, which recomputes cacheBytes by walking the directory
 * recursively.
 */
package com.lorverix.app.ui.settings

import android.app.Application
import android.content.Context
import android.net.Uri
import android.os.Build
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import coil3.SingletonImageLoader
import com.lorverix.app.AppContainer
import com.lorverix.app.domain.ExportHistoryRow
import com.lorverix.app.domain.ExportLogic
import com.lorverix.app.domain.HistoryLogic
import com.lorverix.app.ui.history.titleLookup
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first

/**
 * Data management backing the Settings Data group: cache and history
 * housekeeping, app reset, exports and a debug report.
 */
class DataViewModel(
    private val c: AppContainer,
    private val app: Application,
) : ViewModel() {

    /**
     * Each constant pairs the MIME type and suggested file name for the document picker with the
     * branch buildExport takes for its content.
     */
    enum class Export(
        val mime: String,
        val fileName: String,
    ) {
        LibraryCsv("text/csv", "lorverix-shelf.csv"),
        HistoryCsv("text/csv", "lorverix-history.csv"),
        Json("application/json", "lorverix-export.json"),
    }

    /** Size of the app cache directory in bytes; null until measured. */
    val cacheBytes = MutableStateFlow<Long?>(null)

    /**
     * One status line at a time: each finished action overwrites it, and it stays set until
     * clearMessage runs.
     */
    val message = MutableStateFlow<String?>(null)

    /**
     * Measures once at creation so cacheBytes leaves its initial null without the UI asking.
     */
    init {
        refreshSize()
    }

    fun refreshSize() {
        viewModelScope.launch {
            // The directory walk runs on IO, and the total is assigned back on the launching
            // dispatcher.
            cacheBytes.value = withContext(Dispatchers.IO) {
                sizeOf(app.cacheDir)
            }
        }
    }

    /** Drops the HTTP, metadata and image caches and any staged updates. */
    fun clearCache() {
        viewModelScope.launch {
            withContext(Dispatchers.IO) {
                // Each step is wrapped separately, so one failing step does not skip the rest; a
                // null HTTP or image cache is simply passed over.
                runCatching { c.http.cache?.evictAll() }
                runCatching { c.db.metaCacheDao().deleteAll() }
                runCatching {
                    SingletonImageLoader.get(app).apply {
                        diskCache?.clear()
                        memoryCache?.clear()
                    }
                }
                runCatching { File(app.cacheDir, "updates").deleteRecursively() }
            }
            // Runs after the IO block has finished, so the new size reflects the deletions.
            refreshSize()
            message.value = "Cache cleared."
        }
    }

    fun clearHistory() {
        viewModelScope.launch {
            c.progress.clearAll()
            message.value = "Watch history cleared."
        }
    }

    /**
     * Wipes the app back to a first run: signs out (best effort), clears
     * every table and every cache, and restores Settings to defaults.
     */
    fun resetApp() {
        viewModelScope.launch {
            // Signing out comes first and its failure is ignored, so the reset still completes
            // without a network.
            runCatching { c.sync.signOut() }
            withContext(Dispatchers.IO) {
                // Clearing every table also removes the metadata cache rows that clearCache
                // deletes through its own DAO.
                runCatching { c.db.clearAllTables() }
                runCatching { c.http.cache?.evictAll() }
                runCatching {
                    SingletonImageLoader.get(app).apply {
                        diskCache?.clear()
                        memoryCache?.clear()
                    }
                }
                runCatching { File(app.cacheDir, "updates").deleteRecursively() }
            }
            // Remembered track choices live in preferences, outside the DB.
            runCatching {
                app.getSharedPreferences("lorverix_track_memory", Context.MODE_PRIVATE)
                    .edit().clear().apply()
            }
            // Defaults are restored only after tables and caches are gone, and the size is
            // re-measured afterwards.
            c.settings.resetToDefaults()
            refreshSize()
            message.value = "Lorverix is back to a clean slate."
        }
    }

    /** Debug report: version, device, sources, account, and settings flags. */
    suspend fun debugInfo(): String {
        // Takes the current value of the settings flow rather than observing it.
        val settings = c.settings.settings.first()
        val sources = c.sources.getAll()
        val account = c.sync.state.value
        return buildString {
            appendLine("Lorverix ${c.updates.installedVersionName} (${c.updates.installedVersionCode})")
            appendLine("Android ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT}), " +
                "${Build.MANUFACTURER} ${Build.MODEL}")
            // For example, three sources with two enabled print "Sources: 3 (2 enabled)".
            appendLine("Sources: ${sources.size} (${sources.count { it.enabled }} enabled)")
            sources.forEach { s ->
                appendLine("  - ${s.host} ${if (s.enabled) "on" else "off"} " +
                    "fetched=${s.fetchedAt} error=${s.lastError ?: "none"}")
            }
            appendLine("Account: ${if (account.signedIn) "signed in" else "signed out"}, " +
                "sync=${account.status}")
            appendLine("Settings: theme=${settings.theme} timeout=${settings.timeoutProfile} " +
                "hw=${settings.hardwareDecoding} http=${settings.allowInsecureHttp}")
        }
    }

    /**
     * Builds one export artifact as text: the library as CSV, the watch
     * history joined with title names as CSV, or everything as one JSON
     * document.
     */
    suspend fun buildExport(kind: Export): String {
        // Library and history rows are gathered for every kind, even when only one of them is
        // used.
        val library = c.library.observeAll().first()
        val history = c.progress.snapshot()
            .filter { HistoryLogic.isVisible(it) }
            .sortedByDescending { it.updatedAt }
        val titles = c.titleLookup(history)
        // Keyed by the (type, id) pair, so equal ids under different types stay distinct.
        val libraryByKey = library.associateBy { it.type to it.id }
        // Title falls back in order: looked-up name if not blank, then the library item's name,
        // then the raw titleId.
        val rows = history.map { item ->
            ExportHistoryRow(
                entry = item,
                title = titles[item.type to item.titleId]?.name
                    ?.takeIf { it.isNotBlank() }
                    ?: libraryByKey[item.type to item.titleId]?.name
                    ?: item.titleId,
            )
        }
        return when (kind) {
            Export.LibraryCsv -> ExportLogic.libraryCsv(library)
            Export.HistoryCsv -> ExportLogic.historyCsv(rows)
            Export.Json -> ExportLogic.json(
                items = library,
                rows = rows,
                exportedAtMs = System.currentTimeMillis(),
                appVersion = c.updates.installedVersionName,
            )
        }
    }

    /** Writes one export artifact to the picked document. */
    fun writeExport(kind: Export, uri: Uri) {
        viewModelScope.launch {
            val ok = withContext(Dispatchers.IO) {
                runCatching {
                    val text = buildExport(kind)
                    (app.contentResolver.openOutputStream(uri, "wt") ?: error("no stream"))
                        .use { it.write(text.toByteArray()) }
                }.isSuccess
            }
            // Any exception from building or writing yields only the failure text; the cause is
            // not reported.
            message.value = if (ok) "Exported." else "Could not save the file."
        }
    }

    fun clearMessage() { message.value = null }

    /**
     * A file adds its length and a directory sums its children; a null listing counts as 0, so a
     * folder holding a 100-byte file and a subfolder with a 50-byte file totals 150.
     */
    private fun sizeOf(file: File): Long =
        if (file.isFile) file.length()
        else file.listFiles()?.sumOf { sizeOf(it) } ?: 0L
}
