package com.lorverix.app.ui.home

import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.lorverix.app.LorverixApplication
import com.lorverix.app.domain.model.MetaPreview
import com.lorverix.app.testing.StandIns
import com.lorverix.app.ui.common.TitleActions
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** Mark watched from a poster: a movie, every numbered episode of a series and back, and a series with no episode list. */
@RunWith(AndroidJUnit4::class)
@Config(sdk = [35])
class TitleActionsTest {
    @Test
    fun togglesMoviesAndWholeSeries() = runBlocking {
        val c = ApplicationProvider.getApplicationContext<LorverixApplication>().container
        c.sources.install(c.sources.preview(StandIns.addons.manifestUrl("cinema")).getOrThrow(), confirmRisky = true).getOrThrow()
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        val actions = TitleActions(c, scope)
        // Something must watch the keys, as the poster does, for the toggle to know the current state.
        scope.launch { actions.watchedKeys.collect {} }
        suspend fun message() = withTimeout(15_000) { actions.message.first { it != null } }.also { actions.clearMessage() }
        suspend fun watched(key: String, on: Boolean) = withTimeout(15_000) { actions.watchedKeys.first { (key in it) == on } }

        val harbor = MetaPreview("tt9200001", "series", "Harbor Lights")
        actions.toggleWatched(harbor, "series")
        assertEquals("Marked 12 episodes watched", message())
        watched("series|tt9200001", true)
        actions.toggleWatched(harbor, "series")
        assertEquals("Marked 12 episodes unwatched", message())
        watched("series|tt9200001", false)
        assertTrue(c.progress.snapshot().none { it.watched })

        // A blank type takes the caller's; a movie is one entry and no message.
        actions.toggleWatched(MetaPreview("tt9100001", "", "The Lantern Run"), "movie")
        watched("movie|tt9100001", true)
        assertEquals(null, actions.message.value)

        actions.toggleWatched(MetaPreview("tt0000000", "series", "Gone"), "series")
        assertEquals("Could not load the episode list for this series. Open it once, then try again.", message())
        scope.cancel()
    }
}
