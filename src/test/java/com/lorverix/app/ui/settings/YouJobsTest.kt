/*
 * Drives the You tab end to end under Robolectric and the Compose test rule. Each test seeds data
 * through app.given where needed, starts MainActivity with launch (which also dismisses the update
 * prompt), taps through a section, and then checks the screen, the latest toast, the clipboard,
 * started intents and the container's stores. All waiting funnels into until, which pumps the main
 * looper and the Compose clock in steps, so tap, waitFor and toast can be chained without manual
 * idling.
 */
package com.lorverix.app.ui.settings

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.lorverix.app.MainActivity
import com.lorverix.app.data.settings.StreamSelectionMode
import com.lorverix.app.domain.HistoryLogic
import com.lorverix.app.domain.model.LibraryItem
import com.lorverix.app.domain.model.PlaybackRef
import com.lorverix.app.testing.AppDriver
import com.lorverix.app.testing.StandIns
import com.lorverix.app.ui.theme.AccentChoice
import com.lorverix.app.ui.theme.Vermilion
import java.io.ByteArrayOutputStream
import java.time.Duration
import kotlinx.coroutines.flow.first
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** The You tab's jobs (J2, J4, J5, J6 source detail, J19–J22, J24, J25), each from the app's start against the stand-ins. */
@RunWith(AndroidJUnit4::class)
@Config(sdk = [35], qualifiers = "w390dp-h844dp-xhdpi")
class YouJobsTest {
    // v2: effects resume on the test thread (v1 resumes them on whatever thread finished the work
    // they waited for, where a Toast can't be made).
    @get:Rule
    val rule = createEmptyComposeRule()

    private val app = AppDriver(rule)
    /**
     * A getter, so each use reads StandIns.addons afresh; the same link is typed, copied and
     * compared with the clipboard and the account server's stored state.
     */
    private val cinema get() = StandIns.addons.manifestUrl("cinema")
    /**
     * Takes only the first emission of the settings flow, so it is a snapshot at call time; tests
     * that expect a change poll it inside until.
     */
    private fun settings() = app.given { settings.settings.first() }

    /**
     * Both getOrThrow calls make a failed preview or install fail the test during setup, before
     * any screen is involved.
     */
    private fun addArchive() = app.given {
        sources.install(sources.preview(StandIns.addons.manifestUrl("archive")).getOrThrow(), confirmRisky = true).getOrThrow()
    }

    /**
     * Every test launches through here, so the update dialog must appear on each start; otherwise
     * waitFor would time out after about 20 s.
     */
    private fun launch() = app.launch().also { dismissUpdate() }

    /** The update stand-in offers an update once per start. */
    private fun dismissUpdate() {
        waitFor(hasText("Later"))
        tap("Later")
    }

    /** Lets the app run (simulated main-thread time moves with real time) until [m] shows, at most 20 s. */
    private fun waitFor(m: SemanticsMatcher, gone: Boolean = false) =
        until("${m.description}${if (gone) " to go" else ""}") { rule.onAllNodes(m, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() != gone }

    /**
     * Each round checks right after waitForIdle, so a condition that already holds returns without
     * sleeping; 200 rounds of about 100 ms give the 20 s limit.
     */
    private fun until(what: String, check: () -> Boolean) {
        repeat(200) {
            rule.waitForIdle()
            if (check()) return
            Thread.sleep(100)
            // Runs main-looper tasks that fall due within the next 100 ms of simulated time, such
            // as delayed posts, which real sleeping alone does not run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            // Also moves the test clock, which runs the effects that resumed meanwhile.
            rule.mainClock.advanceTimeByFrame()
        }
        // The latest toast and a dump of the screen go into the failure message, showing where the
        // app actually stopped.
        throw AssertionError("timed out waiting for $what; toast: ${ShadowToast.getTextOfLatestToast()}; on screen: ${app.screen()}")
    }

    private fun tap(text: String) = tap(app.text(text))

    /**
     * The top edge in root coordinates of the first node with this text; a smaller value is higher
     * on screen, which j5 uses to compare row order.
     */
    private fun top(text: String) = rule.onAllNodes(hasText(text)).fetchSemanticsNodes().first().boundsInRoot.top

    /**
     * Waits for idle first so the previous step's recomposition has settled before AppDriver looks
     * for the node.
     */
    private fun tap(m: SemanticsMatcher) { rule.waitForIdle(); app.tap(m) }

    /**
     * Needed where the same word ("Remove", "Clear", "Reset") is both the page button that opens a
     * dialog and the dialog's confirm button.
     */
    private fun inDialog(text: String) = hasText(text) and hasAnyAncestor(isDialog())

    /** You tab, then the section titled [title] opened. */
    private fun openSection(title: String) {
        tap("You")
        // Waiting for "Account" ensures the You page has rendered before the section title is
        // looked up.
        waitFor(hasText("Account"))
        tap(title)
    }

    private fun typeLink(text: String) {
        // Replaces the whole field, so each call overwrites the previous link instead of appending
        // to it.
        rule.onNode(hasSetTextAction() and hasText("Source link")).performTextReplacement(text)
    }

    /**
     * Compares only the latest toast, so a toast that a later one replaces before a check runs is
     * never seen; see the wait after the history toast in j24.
     */
    private fun toast(text: String) = until("toast \"$text\"") { ShadowToast.getTextOfLatestToast() == text }

    @Test
    fun j2_copiedOrOpenedLinkLandsInYouWithItsPreview() {
        val clipboard = app.context.getSystemService(ClipboardManager::class.java)!!
        // Set before launch, so the copied link is already on the clipboard when the app starts.
        clipboard.setPrimaryClip(ClipData.newPlainText("link", cinema))
        launch().use {
            waitFor(hasText("Add the source you copied?"))
            tap("Preview")
            waitFor(hasText("Stand-in Cinema"))
            rule.onNode(hasSetTextAction() and hasText(cinema)).assertExists()
            // The pending link is cleared once the preview has taken it.
            assertNull(app.container.pendingLink.value)
            // Answered once: the same copy is not offered again.
            waitFor(hasText("Add the source you copied?"), gone = true)
            assertEquals(cinema, settings().clipboardLinkSeen)
        }
        val archive = StandIns.addons.manifestUrl("archive")
        // A second start through an ACTION_VIEW intent carrying the archive link, with the class
        // set explicitly to MainActivity.
        ActivityScenario.launch<MainActivity>(Intent(Intent.ACTION_VIEW, Uri.parse(archive)).setClass(app.context, MainActivity::class.java)).use {
            waitFor(hasText("Stand-in Late Night Archive"))
            // Adult and plain http: both warnings and the extra confirmation.
            waitFor(hasText("This source says it offers adult content."))
            waitFor(hasText("Add it anyway"))
            assertNull(app.container.pendingLink.value)
        }
    }

    @Test
    fun j4_addASourceFromItsLink() {
        launch().use {
            openSection("Sources")
            // Three links in turn: malformed text, a well-formed URL that answers 404, then a
            // working one, each with its own message.
            typeLink("not a link")
            tap("Preview")
            waitFor(hasText("That does not look like a valid link."))
            typeLink("${StandIns.addons.url}/nothing/manifest.json")
            tap("Preview")
            waitFor(hasText("The source answered with an error (HTTP 404)."))
            typeLink(cinema)
            tap("Preview")
            waitFor(hasText("Stand-in Cinema"))
            // The stand-in is plain http, so installing needs the extra confirmation.
            waitFor(hasText("Plain http: others on the network can see and change what it sends."))
            // Stays disabled until "Add it anyway" confirms the plain http warning.
            rule.onNode(hasText("Add source")).assertIsNotEnabled()
            tap("Add it anyway")
            tap("Add source")
            toast("Added Stand-in Cinema.")
            waitFor(hasContentDescription("Enable Stand-in Cinema"))
            tap("Today")
            waitFor(hasText("Popular Movies"))
        }
    }

    @Test
    fun j5_manageSources() {
        val cinemaSource = app.installCinema()
        addArchive()
        launch().use {
            openSection("Sources")
            waitFor(hasContentDescription("Enable Stand-in Cinema"))
            tap("Enable Stand-in Cinema")
            // The stored flag is checked, not only the switch on screen, so the tap must reach the
            // store.
            until("cinema off") { app.given { sources.get(cinemaSource.id)!!.enabled } == false }
            tap("Move Stand-in Cinema down")
            // Store order and on-screen order are awaited separately, since the list can redraw
            // after the store changes.
            until("cinema second") { app.given { sources.getAll() }.map { it.manifest.name }.first() == "Stand-in Late Night Archive" }
            until("cinema second on screen") { top("Stand-in Late Night Archive") < top("Stand-in Cinema") }
            // The archive is first now: its Refresh and Remove come first.
            tap("Refresh")
            toast("Stand-in Late Night Archive refreshed.")
            tap("Remove")
            waitFor(hasText("Remove Stand-in Late Night Archive?"))
            tap(inDialog("Remove"))
            toast("Removed Stand-in Late Night Archive.")
            assertEquals(listOf("Stand-in Cinema"), app.given { sources.getAll() }.map { it.manifest.name })
            // A source opens its detail screen.
            tap("Stand-in Cinema")
            waitFor(hasText("Test this source"))
        }
    }

    @Test
    fun j6_sourceDetail() {
        app.installCinema()
        launch().use {
            openSection("Sources")
            tap("Stand-in Cinema")
            waitFor(hasText("No problems reported."))
            tap("Refresh now")
            toast("Stand-in Cinema refreshed.")
            tap("Run test")
            waitFor(hasText("checks passed.", substring = true))
            tap(hasContentDescription("Show Popular Movies on Today"))
            // Any true value in hiddenCatalogs means some catalog is hidden from Today.
            until("hidden on Today") { settings().hiddenCatalogs.values.any { it } }
            tap(hasContentDescription("Show Popular Movies in Browse"))
            until("off in Browse") {
                // Browse visibility lives in the sources' catalog prefs, not in settings, so it is
                // read from there.
                app.given { sources.catalogPrefs.first() }.any { it.type == "movie" && it.catalogId == "top" && !it.showInBrowse }
            }
            tap("Copy link")
            toast("Link copied.")
            assertEquals(cinema, app.context.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text.toString())
            tap(hasText("Share") and hasClickAction())
            // Share must start a chooser intent; Robolectric records it instead of showing it.
            assertEquals(Intent.ACTION_CHOOSER, shadowOf(app.context).nextStartedActivity.action)
            tap("Enable Stand-in Cinema")
            until("source off") { app.given { sources.getAll() }.single().enabled.not() }
        }
    }

    @Test
    fun j19_accountSignUpSyncSignOutSignIn() {
        app.installCinema()
        launch().use {
            tap("You")
            rule.onNode(hasSetTextAction() and hasText("Username")).performTextReplacement("ada")
            rule.onNode(hasSetTextAction() and hasText("Password")).performTextReplacement("password1")
            tap("Create account")
            waitFor(hasText("Signed in as ada"))
            toast("Account created. Syncing.")
            tap("Sync now")
            waitFor(hasText("Synced", substring = true))
            // Proves the sync reached the account server: the sources stored for "ada" mention the
            // cinema link.
            until("source on the server") { StandIns.account.state("ada")!!["sources"].toString().contains(cinema) }
            tap("Sign out")
            waitFor(hasText("Create account"))
            rule.onNode(hasSetTextAction() and hasText("Username")).performTextReplacement("ada")
            // A wrong password must leave the user signed out with an error, and the correct one
            // must then sign in.
            rule.onNode(hasSetTextAction() and hasText("Password")).performTextReplacement("wrong-password")
            tap("Sign in")
            waitFor(hasText("Wrong username or password."))
            rule.onNode(hasSetTextAction() and hasText("Password")).performTextReplacement("password1")
            tap("Sign in")
            waitFor(hasText("Signed in as ada"))
        }
    }

    @Test
    fun j20_appearanceChangesTheRunningTheme() {
        launch().use {
            openSection("Appearance")
            tap("Gold accent")
            // Vermilion is compared with gold's colour, so the accent must change in the running
            // theme and not only in storage.
            until("gold accent") { Vermilion == AccentChoice.of("gold").color }
            tap("Large")
            tap("Reduce motion")
            // "l" is the stored value behind the "Large" option.
            until("saved") { settings().let { it.fontScale == "l" && it.reduceMotion } }
            waitFor(hasText("Gold accent, large text"))
        }
    }

    @Test
    fun j21_todayLayoutChangesToday() {
        app.installCinema()
        launch().use {
            openSection("Today layout")
            tap("Featured hero")
            tap("Stand-in Cinema")
            tap("Show Popular Movies on Today")
            // Exactly one hidden catalog, from the single toggle above, with the hero switched
            // off.
            until("saved") { settings().let { !it.heroEnabled && it.hiddenCatalogs.values.count { h -> h } == 1 } }
            tap("Today")
            waitFor(hasText("New Releases"))
            waitFor(hasText("Popular Movies"), gone = true)
            tap("You")
            // The heading, then the button.
            tap(hasText("Reset layout") and hasClickAction())
            until("reset") { settings().let { it.heroEnabled && it.hiddenCatalogs.values.none { h -> h } } }
        }
    }

    @Test
    fun j22_playbackAndContentSettingsTakeEffect() {
        launch().use {
            openSection("Playback")
            tap("Auto select")
            waitFor(hasText("Auto select, 10 s seek"))
            // The summary text and the stored mode are both checked.
            assertEquals(StreamSelectionMode.AutoSelect, settings().streamSelection)
            tap("Content")
            tap("Allow plain http sources")
            until("http off") { !settings().allowInsecureHttp }
            // With plain http off, the http stand-in is refused before it is fetched.
            tap("Sources")
            typeLink(cinema)
            tap("Preview")
            // The same link previewed fine in j4; with plain http off it is rejected as invalid.
            waitFor(hasText("That does not look like a valid link."))
        }
    }

    @Test
    fun j24_dataExportClearAndDebugInfo() {
        app.installCinema()
        app.given {
            // Seeds a shelf item and 60 s of progress on a 600 s film, which the Data screen
            // reports as "1m watched".
            library.add(LibraryItem("movie", "tt9100001", "The Lantern Run", null, null, "2024", listOf("Action"), 0))
            progress.ensureRegistered(PlaybackRef.movie("movie", "tt9100001"))
            progress.report("tt9100001", null, 60_000, 600_000)
        }
        launch().use { scenario ->
            openSection("Data")
            app.scrollTo(hasText("1m watched · 0 films and 0 episodes finished", substring = true)) // the viewing stats
            val out = ByteArrayOutputStream()
            val uri = Uri.parse("content://test/lorverix-shelf.csv")
            // Anything the app writes to this uri lands in out, so the CSV content can be
            // asserted.
            shadowOf(app.context.contentResolver).registerOutputStream(uri, out)
            tap("Export shelf (CSV)")
            scenario.onActivity { activity ->
                val request = shadowOf(activity).nextStartedActivityForResult
                assertEquals(Intent.ACTION_CREATE_DOCUMENT, request.intent.action)
                // Answers the create-document request with the registered uri, as the picker
                // would.
                shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri))
            }
            toast("Exported.")
            assertTrue(out.toString().contains("The Lantern Run"))
            tap("Clear cache")
            toast("Cache cleared.")
            tap("Clear watch history")
            tap(inDialog("Clear"))
            // Waits until no progress entry passes HistoryLogic.isVisible.
            until("history cleared") { app.given { progress.snapshot() }.none(HistoryLogic::isVisible) }
            toast("Watch history cleared.") // before the next toast, which it would otherwise follow
            waitFor(hasText("Clear watch history?"), gone = true)
            tap("Copy debug info")
            toast("Debug info copied.")
            val clip = app.context.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text.toString()
            // Debug info must count the one installed source.
            assertTrue(clip.contains("Sources: 1 (1 enabled)"))
            // "Reset app…" is not driven here: once its dialog (with the RESET field) is up on the
            // You tab, Compose never reports idle under Robolectric, so no test step can follow.
        }
    }

    @Test
    fun j24_anExportPickedAfterTheActivityIsRecreatedIsStillWritten() {
        app.given { library.add(LibraryItem("movie", "tt9100001", "The Lantern Run", null, null, "2024", listOf("Action"), 0)) }
        launch().use { scenario ->
            openSection("Data")
            val out = ByteArrayOutputStream()
            val uri = Uri.parse("content://test/lorverix-shelf.csv")
            shadowOf(app.context.contentResolver).registerOutputStream(uri, out)
            tap("Export shelf (CSV)")
            var requestCode = 0
            // The request code is taken before recreation so the result can be delivered to the
            // new activity.
            scenario.onActivity { requestCode = shadowOf(it).nextStartedActivityForResult.requestCode }
            scenario.recreate() // rotated while the document picker is open
            // Delivers the picker result to the recreated activity's registry; the export is
            // written only if the pending request survived the recreation.
            scenario.onActivity { it.activityResultRegistry.dispatchResult(requestCode, Activity.RESULT_OK, Intent().setData(uri)) }
            toast("Exported.")
            assertTrue(out.toString().contains("The Lantern Run"))
        }
    }

    @Test
    fun j25_aboutUpdatesAndSettingsReset() {
        launch().use {
            // A non-default accent is set first, so the reset must be seen restoring "vermilion".
            app.given { settings.update { it.copy(accent = "jade") } }
            openSection("About")
            // The shown version must match what the update component reports as installed.
            waitFor(hasText("Version ${app.container.updates.installedVersionName}"))
            tap("Check for updates automatically")
            until("auto check off") { !settings().autoUpdateCheck }
            tap("Check for updates")
            // The update dialog (owned by the update job) comes back on a manual check.
            waitFor(hasText("Later"))
            tap("Later")
            tap("Reset all settings")
            tap(inDialog("Reset"))
            toast("Settings reset to defaults.")
            assertEquals("vermilion", settings().accent)
            // Auto check was turned off above, so true here shows the reset restored it.
            assertTrue(settings().autoUpdateCheck)
        }
    }
}
