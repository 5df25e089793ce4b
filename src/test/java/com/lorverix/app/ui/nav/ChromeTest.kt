package com.lorverix.app.ui.nav

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric

/** The top bar's solid flag as screens hand over (the NavHost's timing: the old screen fades out after the new one composes). */
@RunWith(AndroidJUnit4::class)
class ChromeTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    @Test
    fun theLeavingScreenDoesNotUndoTheEnteringScreensRequest() {
        val chrome = ChromeState()
        val screen = mutableStateOf("today")
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get().setContent {
            CompositionLocalProvider(LocalChrome provides chrome) {
                AnimatedContent(screen.value, transitionSpec = { fadeIn(tween(320)) togetherWith fadeOut(tween(160)) }) {
                    // Today over its hero, then Movies over its own.
                    ChromeSolid(false)
                }
            }
        }
        rule.waitForIdle()
        rule.runOnIdle { screen.value = "movies" }
        rule.waitForIdle()
        assertFalse(chrome.solid)
    }
}
