package com.lorverix.app.ui.settings

import android.app.Application
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.lorverix.app.AppContainer
import com.lorverix.app.LorverixApplication
import com.lorverix.app.MainActivity
import com.lorverix.app.testing.StandIns
import java.time.Duration
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Plugins (J23): a repository, consent, enable, test, the TMDB key, and plugin streams on a title's sheet. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w390dp-h844dp-xhdpi")
class PluginsJobTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val c = (app as LorverixApplication).container

    private fun <T> given(block: suspend AppContainer.() -> T): T = runBlocking { c.block() }

    private fun text(t: String, substring: Boolean = false) = hasText(t, substring) or hasContentDescription(t, substring)
    private fun shown(m: SemanticsMatcher) = rule.onAllNodes(m).fetchSemanticsNodes().isNotEmpty()

    /** Lets main-thread work and simulated time run (as a user waits) until [done], at most ~20 s. */
    private fun waitUntil(what: String, done: () -> Boolean) {
        repeat(80) {
            // The start-up update check may offer an update at any point: the user puts it off.
            if (shown(hasText("Later"))) rule.onAllNodes(hasText("Later")).onFirst().performClick()
            if (done()) return
            Thread.sleep(250)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250))
            rule.waitForIdle()
        }
        val screen = rule.onAllNodes(hasText("", substring = true)).fetchSemanticsNodes()
            .flatMap { it.config.getOrNull(SemanticsProperties.Text).orEmpty() }
        throw AssertionError("timed out: $what; on screen: $screen")
    }

    private fun see(t: String, substring: Boolean = false) {
        waitUntil("a list") { shown(hasScrollToNodeAction()) }
        if (!shown(text(t, substring))) {
            // Any list on screen may hold it (the page's, or the streams sheet's over it).
            val lists = rule.onAllNodes(hasScrollToNodeAction())
            for (i in lists.fetchSemanticsNodes().indices) {
                if (runCatching { lists[i].performScrollToNode(text(t, substring)) }.isSuccess) break
            }
        }
        waitUntil("see $t") { shown(text(t, substring)) }
    }

    private fun tap(t: String, substring: Boolean = false) {
        see(t, substring)
        val clickable = text(t, substring) and hasClickAction()
        if (shown(clickable)) {
            // The click action itself: a row scrolled just into view can still sit under the dock, where a
            // touch would land on the dock.
            rule.onAllNodes(clickable).onFirst().performSemanticsAction(SemanticsActions.OnClick)
        } else {
            rule.onAllNodes(text(t, substring)).onFirst().performClick()
        }
    }

    private fun type(label: String, value: String) {
        see(label)
        rule.onNode(hasSetTextAction() and hasText(label)).performTextReplacement(value)
    }

    @Test
    fun repositoryPluginTestsAndFindsStreamsForATitle() {
        given { sources.install(sources.preview(StandIns.addons.manifestUrl("cinema")).getOrThrow(), confirmRisky = true).getOrThrow() }
        ActivityScenario.launch<MainActivity>(app.packageManager.getLaunchIntentForPackage(app.packageName)!!).use {
            tap("You")
            tap("Integrations")
            type("Metadata API key", "standin-tmdb-key")
            tap("Save key")
            waitUntil("the key saved") { given { settings.current().metadataApiKey } == "standin-tmdb-key" }

            tap("Repositories")
            tap("Run plugins")
            type("Repository link", StandIns.plugins.manifestUrl)
            tap("Add repository")
            see("Stand-in Plugins")
            // Turning a plugin on asks for consent first.
            tap("Stand-in Finder 1.0.0")
            tap("Allow")
            waitUntil("the finder on") { given { plugins.repos.first().single().plugins.count { it.enabled } } == 1 }
            tap("Test Stand-in Finder")
            see("Found 2 streams in", substring = true)
            // The repository is allowed now: the second plugin goes on at once.
            tap("Stand-in Broken 0.9.0")
            tap("Test Stand-in Broken")
            see("The stand-in site is down.")
            assertEquals(2, given { plugins.repos.first().single().plugins.count { it.enabled } })

            // A film's streams: the addon's, the plugin's (asked with the TMDB id the key resolved) and the
            // broken plugin's failure.
            tap("Today")
            tap("The Lantern Run")
            tap("Play", substring = true)
            see("Stand-in Cinema")
            see("TMDB 910001 1080p WEB English", substring = true)
            see("Stand-in Broken failed", substring = true)
        }
    }
}
