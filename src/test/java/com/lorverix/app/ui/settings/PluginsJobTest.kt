package com.lorverix.app.ui.settings

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.lorverix.app.testing.AppDriver
import com.lorverix.app.testing.StandIns
import kotlinx.coroutines.flow.first
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** Plugins (J23): a repository, consent, enable, test, the TMDB key, and plugin streams on a title's sheet. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w390dp-h844dp-xhdpi")
class PluginsJobTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    private val app = AppDriver(rule)

    private fun see(t: String, substring: Boolean = false) {
        app.waitUntil("a list") { app.shown(hasScrollToNodeAction()) }
        if (!app.shown(app.text(t, substring))) {
            // Any list on screen may hold it (the page's, or the streams sheet's over it).
            val lists = rule.onAllNodes(hasScrollToNodeAction())
            for (i in lists.fetchSemanticsNodes().indices) {
                if (runCatching { lists[i].performScrollToNode(app.text(t, substring)) }.isSuccess) break
            }
        }
        app.waitUntil("see $t") { app.shown(app.text(t, substring)) }
    }

    private fun tap(t: String, substring: Boolean = false) {
        see(t, substring)
        val clickable = app.text(t, substring) and hasClickAction()
        if (app.shown(clickable)) {
            // The click action itself: a row scrolled just into view can still sit under the dock, where a
            // touch would land on the dock.
            rule.onAllNodes(clickable).onFirst().performSemanticsAction(SemanticsActions.OnClick)
        } else {
            rule.onAllNodes(app.text(t, substring)).onFirst().performClick()
        }
    }

    private fun type(label: String, value: String) {
        see(label)
        rule.onNode(hasSetTextAction() and hasText(label)).performTextReplacement(value)
    }

    @Test
    fun repositoryPluginTestsAndFindsStreamsForATitle() {
        app.installCinema()
        app.launch().use {
            tap("You")
            tap("Integrations")
            type("Metadata API key", "standin-tmdb-key")
            tap("Save key")
            app.waitUntil("the key saved") { app.given { settings.current().metadataApiKey } == "standin-tmdb-key" }

            tap("Repositories")
            tap("Run plugins")
            type("Repository link", StandIns.plugins.manifestUrl)
            tap("Add repository")
            see("Stand-in Plugins")
            // Turning a plugin on asks for consent first.
            tap("Stand-in Finder 1.0.0")
            tap("Allow")
            app.waitUntil("the finder on") { app.given { plugins.repos.first().single().plugins.count { it.enabled } } == 1 }
            tap("Test Stand-in Finder")
            see("Found 2 streams in", substring = true)
            // The repository is allowed now: the second plugin goes on at once.
            tap("Stand-in Broken 0.9.0")
            tap("Test Stand-in Broken")
            see("The stand-in site is down.")
            assertEquals(2, app.given { plugins.repos.first().single().plugins.count { it.enabled } })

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
