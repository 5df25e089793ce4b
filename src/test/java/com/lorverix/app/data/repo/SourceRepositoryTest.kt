package com.lorverix.app.data.repo

import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.lorverix.app.data.db.LorverixDatabase
import com.lorverix.app.data.remote.AddonClient
import com.lorverix.app.testing.StandIns
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** J4: what adding an addon source warns about, and what install then demands, against the addon stand-in. */
@RunWith(RobolectricTestRunner::class)
class SourceRepositoryTest {
    private val db = Room.inMemoryDatabaseBuilder(ApplicationProvider.getApplicationContext(), LorverixDatabase::class.java).build()
    /** Runs once, while the next request is on its way: what the user does meanwhile. */
    @Volatile private var meanwhile: (suspend () -> Unit)? = null
    private val http = AddonClient.createHttpClient(null).newBuilder()
        .addInterceptor { chain -> meanwhile?.let { meanwhile = null; runBlocking { it() } }; chain.proceed(chain.request()) }
        .build()
    private val repo = SourceRepository(db, db.sourceDao(), AddonClient(http))

    @After
    fun close() = db.close()

    @Test
    fun previewWarnsAndInstallAsksForConfirmationAndReplace() = runBlocking {
        val cinema = StandIns.addons.manifestUrl("cinema")
        // Plain HTTP can be turned off; when allowed it is a warning that install must confirm.
        assertTrue(repo.preview(cinema, allowHttp = false).isFailure)
        val first = repo.preview(cinema).getOrThrow()
        assertEquals(listOf(InstallWarning.InsecureHttp), first.warnings)
        assertEquals("127.0.0.1", first.host)
        assertTrue(repo.install(first).isFailure)
        val installed = repo.install(first, confirmRisky = true).getOrThrow()
        assertEquals("Stand-in Cinema", installed.displayName)

        // The same URL again is a duplicate that only installs as a replacement of the same source.
        val again = repo.preview(cinema).getOrThrow()
        assertEquals(listOf(InstallWarning.InsecureHttp, InstallWarning.DuplicateUrl(installed)), again.warnings)
        assertTrue(repo.install(again, confirmRisky = true).isFailure)
        assertEquals(installed.id, repo.install(again, replace = true, confirmRisky = true).getOrThrow().id)
        // The same manifest id under another URL.
        val other = repo.preview("$cinema?profile=2").getOrThrow()
        assertTrue(other.warnings.any { it is InstallWarning.DuplicateManifestId && it.existing.id == installed.id })

        val archive = repo.preview(StandIns.addons.manifestUrl("archive")).getOrThrow()
        assertEquals(listOf(InstallWarning.InsecureHttp, InstallWarning.Adult), archive.warnings)
        assertEquals(1, repo.getAll().size)
    }

    @Test
    fun aSourceTurnedOffWhileItsManifestRefreshesStaysOff() = runBlocking {
        val id = repo.install(repo.preview(StandIns.addons.manifestUrl("cinema")).getOrThrow(), confirmRisky = true).getOrThrow().id
        meanwhile = { repo.setEnabled(id, false) }

        repo.refreshManifest(id).getOrThrow()

        assertEquals(false, repo.get(id)!!.enabled)
    }
}
