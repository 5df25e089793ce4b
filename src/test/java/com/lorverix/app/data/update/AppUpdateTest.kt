package com.lorverix.app.data.update

import android.content.Intent
import android.os.Looper
import android.provider.Settings
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.lorverix.app.LorverixApplication
import com.lorverix.app.MainActivity
import com.lorverix.app.testing.StandIns
import com.lorverix.stubs.UpdateServer
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * J26 from the app's start (LorverixApplication → AppContainer.start() → MainActivity) against the update stand-in:
 * the check at start and its dialog, download with size and SHA-256 checks, and the hand-off to the system installer.
 */
@RunWith(RobolectricTestRunner::class)
class AppUpdateTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app = ApplicationProvider.getApplicationContext<LorverixApplication>()
    private val updates get() = app.container.updates

    private inline fun <reified T : UpdateState> awaitState(): T {
        val deadline = System.currentTimeMillis() + 15_000
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            (updates.state.value as? T)?.let { return it }
            Thread.sleep(20)
        }
        throw AssertionError("no ${T::class.simpleName}; state is ${updates.state.value}")
    }

    @Test
    fun startOffersTheNewerVersionThenDownloadsVerifiesAndInstalls() {
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            // Auto-check is on and nothing was checked yet: the start check offers the stand-in's build.
            compose.waitUntil(15_000) { compose.onAllNodesWithText("Update now").fetchSemanticsNodes().isNotEmpty() }
            compose.onNodeWithText("Lorverix update available").assertExists()
            compose.onNodeWithText("Version 0.8.0 is ready (you have 0.7.0).").assertExists()
            compose.onNodeWithText("Calendar shows a week ahead.", substring = true).assertExists()
            val offer = updates.state.value as UpdateState.Available
            assertEquals(StandIns.update.apk.size.toLong(), offer.manifest.sizeBytes)

            compose.onNodeWithText("Update now").performClick()
            compose.waitUntil(15_000) { compose.onAllNodesWithText("Ready to install").fetchSemanticsNodes().isNotEmpty() }
            assertArrayEquals(StandIns.update.apk, (updates.state.value as UpdateState.Ready).file.readBytes())

            // Without the install permission the unknown-sources screen opens; back in the app, onResume installs.
            val shadowApp = shadowOf(app)
            val settings = shadowApp.nextStartedActivity
            assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.action)
            assertEquals("package:com.lorverix.app", settings.dataString)
            shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
            scenario.moveToState(Lifecycle.State.STARTED)
            scenario.moveToState(Lifecycle.State.RESUMED)
            val install = shadowApp.nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, install.action)
            assertEquals("application/vnd.android.package-archive", install.type)
            assertEquals("com.lorverix.app.fileprovider", install.data!!.authority)
            assertTrue(install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        }
    }

    @Test
    fun laterSkipAndBadDownloads() {
        awaitState<UpdateState.Available>()
        // "Later" keeps the offer without a prompt; "Skip this version" drops it.
        updates.dismissPrompt()
        assertFalse(awaitState<UpdateState.Available>().prompt)
        updates.skipVersion()
        assertEquals(UpdateState.Idle, updates.state.value)

        // The manual check ignores the skip; a published hash or size that the APK doesn't match fails the download.
        StandIns.update.fault = UpdateServer.Fault.WrongHash
        updates.checkNow()
        awaitState<UpdateState.Available>()
        updates.download()
        assertEquals("The download did not match its checksum, so it was discarded.", awaitState<UpdateState.Failed>().message)

        StandIns.update.fault = UpdateServer.Fault.WrongSize
        updates.checkNow()
        awaitState<UpdateState.Available>()
        updates.download()
        assertEquals("The download was incomplete. Please try again.", awaitState<UpdateState.Failed>().message)
        assertFalse(app.cacheDir.resolve("updates").listFiles().orEmpty().any { it.name.endsWith(".apk") })
    }
}
