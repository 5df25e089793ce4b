package com.lorverix.app.ui.search

import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.lorverix.app.LorverixApplication
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** Recent searches as the search screen keeps them: at most 20, newest first, remove one, clear all. */
@RunWith(AndroidJUnit4::class)
class RecentSearchesTest {

    private val c = ApplicationProvider.getApplicationContext<LorverixApplication>().container
    private val vm = SearchViewModel(c)

    private fun stored() = runBlocking { c.recentSearches.observe(100).first().map { it.text } }

    /** Runs the view model's main-thread work until the stored list meets [done]. */
    private fun settle(done: (List<String>) -> Boolean): List<String> {
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            val now = stored()
            if (done(now)) return now
            Thread.sleep(10)
        }
        return stored()
    }

    @Test
    fun keepsTheNewestTwentyAndRemovesOneOrAll() {
        // Unsearchable queries are never remembered.
        vm.commitRecent("   ")
        vm.commitRecent("a")
        for (i in 1..22) {
            // Apart in time, so the newest-first order is exact.
            Thread.sleep(2)
            vm.commitRecent(" query $i ")
            settle { "query $i" in it }
        }
        val kept = settle { it.size == 20 && "query 1" !in it && "query 2" !in it }
        assertEquals((22 downTo 3).map { "query $it" }, kept)

        // Searching a remembered query again moves it to the front without a second copy.
        Thread.sleep(2)
        vm.commitRecent("query 5")
        assertEquals("query 5", settle { it.first() == "query 5" }.first())
        assertEquals(20, stored().size)

        vm.removeRecent("query 22")
        assertEquals(19, settle { "query 22" !in it }.size)
        vm.clearRecent()
        assertEquals(emptyList<String>(), settle { it.isEmpty() })
    }
}
