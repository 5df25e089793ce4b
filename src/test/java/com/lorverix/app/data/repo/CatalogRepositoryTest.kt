package com.lorverix.app.data.repo

import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.lorverix.app.data.db.LorverixDatabase
import com.lorverix.app.data.remote.AddonClient
import com.lorverix.app.data.settings.AppSettings
import com.lorverix.app.domain.Ux
import com.lorverix.app.domain.model.CatalogEntry
import com.lorverix.app.testing.StandIns
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** J7/J21: which catalogs become Today rows, in which order, against the addon stand-in. */
@RunWith(RobolectricTestRunner::class)
class CatalogRepositoryTest {
    private val db = Room.inMemoryDatabaseBuilder(ApplicationProvider.getApplicationContext(), LorverixDatabase::class.java).build()
    private val client = AddonClient(AddonClient.createHttpClient(null))
    private val sources = SourceRepository(db, db.sourceDao(), client)
    private val settings = MutableStateFlow(AppSettings())
    private val catalogs = CatalogRepository(sources, client, settings)

    @After
    fun close() = db.close()

    private val CatalogEntry.name get() = "${catalog.type}/${catalog.id}"

    private suspend fun install(key: String) =
        sources.install(sources.preview(StandIns.addons.manifestUrl(key)).getOrThrow(), confirmRisky = true).getOrThrow()

    @Test
    fun homeRowsFollowTheSavedOrderAndLeaveOutHiddenOffHomeAndAdultCatalogs() = runBlocking {
        // Cinema lists movie/top, movie/new, series/top; the archive is adult.
        val cinema = install("cinema")
        install("archive")
        fun web(type: String, id: String) = Ux.webCatalogKey(cinema.manifestUrl, type, id)
        settings.value = AppSettings(
            homeOrder = listOf(web("series", "top"), web("movie", "new")),
            hiddenCatalogs = mapOf(web("movie", "new") to true, web("movie", "top") to false),
        )

        val rows = withTimeout(15_000) {
            catalogs.homeRows().first { rows -> rows.isNotEmpty() && rows.all { it.state is RowState.Loaded } }
        }
        assertEquals(listOf("series/top", "movie/top"), rows.map { it.entry.name })
        val series = (rows[0].state as RowState.Loaded).items
        assertTrue(series.isNotEmpty() && series.all { it.type == "series" })

        // Only hiddenCatalogs leaves a row out: a catalog pref's showOnHome (a new source sets it for its first
        // three catalogs alone) doesn't. The layout list keeps hidden ones, in order.
        sources.setCatalogHome(cinema.id, "series", "top", false)
        assertEquals(listOf("series/top", "movie/top"), catalogs.homeEntries().first().map { it.name })
        assertEquals(listOf("series/top", "movie/new", "movie/top"), catalogs.allHomeEntries().first().map { it.name })

        // With adult catalogs allowed, the archive's one catalog that needs no input joins.
        settings.value = settings.value.copy(hideAdultCatalogs = false)
        assertEquals(listOf("series/top", "movie/top", "movie/vault"), catalogs.homeEntries().first().map { it.name })
    }
}
