/*
 * Checks the Room DAOs against a real SQLite under Robolectric. Before each test, a fresh
 * in-memory database is built, and it is closed afterwards. Each test walks several DAOs through
 * inserts, upserts and deletes inside runBlocking. It asserts which columns act as keys, in what
 * order rows come back, and which deletes cascade to child rows.
 */
package com.lorverix.app.data.db

import android.app.Application
import android.database.sqlite.SQLiteConstraintException
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The DAOs against the schema the app ships (the checked-in `_Impl` files), on a real SQLite. */
// A plain Application: the DAOs need only a context, not the app's start.
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class LorverixDatabaseTest {
    /**
     * Assigned in open() before each test, so every test gets its own database.
     */
    private lateinit var db: LorverixDatabase

    @Before
    fun open() {
        // The database is in memory, so each test starts from empty tables. allowMainThreadQueries
        // lets the DAOs be called from the test thread.
        db = Room.inMemoryDatabaseBuilder(ApplicationProvider.getApplicationContext(), LorverixDatabase::class.java)
            .allowMainThreadQueries()
            .build()
    }

    @After
    fun close() = db.close()

    /**
     * Fixes every other column so that only the URL, manifest id and order vary between sources.
     */
    private fun source(url: String, manifestId: String, order: Int) = SourceEntity(
        manifestUrl = url, manifestId = manifestId, manifestJson = "{}", fetchedAt = 1, enabled = true,
        sortOrder = order, installedAt = 1,
    )

    @Test
    fun sourcesPrefsAndPluginsKeepTheirKeysAndCascades() = runBlocking {
        val sources = db.sourceDao()
        // An empty table gives -1, so the first source is placed at order 0.
        assertEquals(-1, sources.maxOrder())
        val a = sources.insert(source("https://a.test/manifest.json", "org.same", 0))
        // Another URL may carry the same manifest id; the same URL may not be stored twice.
        val b = sources.insert(source("https://b.test/manifest.json", "org.same", 1))
        // assertThrows takes a plain block, so the suspending insert needs its own runBlocking
        // inside.
        assertThrows(SQLiteConstraintException::class.java) {
            runBlocking { sources.insert(source("https://a.test/manifest.json", "org.other", 2)) }
        }
        // The refused insert with order 2 left nothing behind, so the highest order is still 1.
        assertEquals(1, sources.maxOrder())
        // The ids come back in the order a, b.
        assertEquals(listOf(a, b), sources.observeAll().first().map { it.id })

        sources.upsertPref(CatalogPrefEntity(a, "movie", "top", showOnHome = false, showInBrowse = true))
        // The second upsert has the same source, type and id as the first, so it replaces that
        // row. That leaves a single pref for a, with showInBrowse false.
        sources.upsertPref(CatalogPrefEntity(a, "movie", "top", showOnHome = true, showInBrowse = false))
        sources.upsertPref(CatalogPrefEntity(b, "series", "new", showOnHome = false, showInBrowse = false))
        assertEquals(listOf(false), sources.getPrefs(a).map { it.showInBrowse })
        // Removing a source removes its catalog prefs.
        sources.delete(a)
        // Only b's pref remains after a is deleted.
        assertEquals(listOf(b), sources.observePrefs().first().map { it.sourceId })

        val plugins = db.pluginDao()
        val repo = plugins.insertRepo(PluginRepoEntity(0, "https://r.test/m.json", "r", "R", "1", "", null, 1, null, null))
        listOf("beta", "Alpha").forEach {
            plugins.upsertPlugin(PluginEntity(repo, it, it, "1", "", "https://r.test/$it.js", "movie", "", false))
        }
        // The names come back by name, not in the order they were upserted, which was "beta"
        // first.
        assertEquals(listOf("Alpha", "beta"), plugins.observePlugins().first().map { it.name })
        // Deleting the repository also removes every plugin stored under it.
        plugins.deleteRepo(repo)
        assertTrue(plugins.observePlugins().first().isEmpty())
    }

    @Test
    fun progressLibraryAndSearchesFollowTheShippedKeys() = runBlocking {
        val progress = db.progressDao()
        fun row(season: Int, episode: Int, videoId: String, pos: Long) =
            ProgressEntity("series", "tt1", season, episode, videoId, pos, 1000, false, pos, null)
        progress.upsert(row(1, 1, "tt1:1:1", 10))
        progress.upsert(row(1, 2, "tt1:1:2", 20))
        // Same season and episode under another video id replaces the row: the key is the episode.
        progress.upsert(row(1, 1, "tt1:1:1b", 30))
        // Three upserts leave two rows for the title, because episode 1 was replaced.
        assertEquals(2, progress.getForTitle("series", "tt1").size)
        assertEquals("tt1:1:1b", progress.get("series", "tt1", 1, 1)?.videoId)
        progress.upsertDismissed(DismissedEntity("series", "tt1", 5))
        progress.deleteAll()
        // deleteAll removed episode 2 as well.
        assertNull(progress.get("series", "tt1", 1, 2))
        // Clearing progress leaves dismissals.
        assertEquals(1, progress.observeDismissed().first().size)

        val library = db.libraryDao()
        library.upsert(LibraryEntity("movie", "m1", "M1", null, null, "1999", "Drama|Crime", 1))
        library.upsert(LibraryEntity("series", "m1", "M1 show", null, null, null, "", 2))
        // The same id "m1" under two types is kept as two rows. The row upserted second is
        // returned first.
        assertEquals(listOf("series", "movie"), library.observeAll().first().map { it.type })
        assertTrue(library.observeContains("movie", "m1").first())
        // deleteById takes only the id, and it removes the entry under both types.
        library.deleteById("m1")
        assertTrue(library.getAll().isEmpty())

        val searches = db.recentSearchDao()
        // Upserting "a" again at time 4 replaces its first row, leaving a(4), b(2) and c(3).
        listOf("a" to 1L, "b" to 2L, "c" to 3L, "a" to 4L).forEach { (t, at) -> searches.upsert(RecentSearchEntity(t, at)) }
        // trim(2) keeps the two newest, a(4) and c(3), and drops b.
        searches.trim(2)
        assertEquals(listOf("a", "c"), searches.observe(10).first().map { it.text })

        val cache = db.metaCacheDao()
        cache.upsert(MetaCacheEntity("movie", "m1", "{}", 1))
        assertNotNull(cache.get("movie", "m1"))
        // The cache key includes the type, so the same id under "series" finds nothing.
        assertNull(cache.get("series", "m1"))
    }
}
