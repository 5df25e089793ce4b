package com.lorverix.app.ui.nav

import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.espresso.Espresso.pressBack
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.lorverix.app.testing.AppDriver
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** J1 and J3: the launcher start, the shell (top bar, dock, update dialog) and each tab and top-bar button. */
@RunWith(AndroidJUnit4::class)
class AppStartTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    private fun waitFor(text: String) =
        rule.waitUntil(10_000) { rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun launcherStartShowsTodayAndEveryTabOpensItsScreen() {
        AppDriver(rule).launch().use {
            // Today with no source: the first-run guide, under the top bar, over the dock.
            waitFor("Welcome to Lorverix")
            listOf("Search", "Calendar", "Settings", "Sign in").forEach { rule.onNodeWithContentDescription(it).assertExists() }
            // The start-up update check finds the stand-in's newer version; "Later" closes the dialog.
            waitFor("Lorverix update available")
            rule.onNodeWithText("Later").performClick()
            rule.waitUntil(5_000) { rule.onAllNodes(hasText("Lorverix update available")).fetchSemanticsNodes().isEmpty() }

            mapOf(
                "Movies" to "its movies will appear here",
                "Series" to "its series will appear here",
                "Shelf" to "Your shelf is empty",
                "You" to "Not signed in",
                "Today" to "Welcome to Lorverix",
            ).forEach { (tab, shows) ->
                rule.onNodeWithContentDescription(tab).performClick()
                waitFor(shows)
                rule.onNodeWithContentDescription(tab).assertIsSelected()
            }
            rule.onNodeWithContentDescription("Settings").performClick()
            waitFor("Not signed in")
            rule.onNodeWithContentDescription("Search").performClick()
            waitFor("Recent searches will appear here")
            pressBack()
            rule.onNodeWithContentDescription("Calendar").performClick()
            waitFor("New and recent episodes")
            // The calendar keeps the chrome, with no tab selected.
            assertTrue(rule.onAllNodes(hasContentDescription("Today")).fetchSemanticsNodes().isNotEmpty())
        }
    }
}
