package com.lorverix.app.testing

import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.lorverix.app.AppContainer
import com.lorverix.app.LorverixApplication
import com.lorverix.app.MainActivity
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf

/**
 * Drives the app from its start for job tests: `private val app = AppDriver(rule)`, then `app.installCinema()`,
 * `app.given { library.add(…) }`, `app.launch().use { app.waitUntil("…") { app.shown(app.text("…")) } }`.
 */
class AppDriver(private val rule: ComposeTestRule) {
    val context = ApplicationProvider.getApplicationContext<LorverixApplication>()
    val container get() = context.container

    /** Sets up (or reads) what the app holds through its own container, as the test's precondition. */
    fun <T> given(block: suspend AppContainer.() -> T): T = runBlocking { container.block() }

    /** Adds the addon stand-in's "cinema" source. */
    fun installCinema() = given {
        // Plain http (the stand-in) asks for the confirmation a user gives on the add-source sheet.
        sources.install(sources.preview(StandIns.addons.manifestUrl("cinema")).getOrThrow(), confirmRisky = true).getOrThrow()
    }

    /** Starts the app from its launcher intent; with [offersUpdate], waits for the start-up update offer and puts it off. */
    fun launch(offersUpdate: Boolean = false): ActivityScenario<MainActivity> =
        ActivityScenario.launch<MainActivity>(context.packageManager.getLaunchIntentForPackage(context.packageName)!!)
            .also { if (offersUpdate) waitUntil("the update offer") { updatesPutOff > 0 } }

    /** How often [waitUntil] put off the update offer (the update stand-in makes one at every start). */
    var updatesPutOff = 0
        private set

    fun text(t: String, substring: Boolean = false) = hasText(t, substring) or hasContentDescription(t, substring)

    /** Whether a node matching [m] has visible bounds; a copy clipped at a list's edge keeps empty bounds. */
    fun shown(m: SemanticsMatcher) = rule.onAllNodes(m).fetchSemanticsNodes().any { it.visible }

    private val SemanticsNode.visible get() = boundsInRoot.width > 0f && boundsInRoot.height > 0f

    /** Scrolls the screen's list (its tallest lazy list or grid) until a node matching [m] is [shown]. */
    fun scrollTo(m: SemanticsMatcher) = waitUntil(m.description) {
        val lists = rule.onAllNodes(hasScrollToIndexAction())
        val nodes = lists.fetchSemanticsNodes()
        if (nodes.isNotEmpty() && !shown(m)) runCatching {
            val list = lists[nodes.indices.maxBy { nodes[it].boundsInRoot.height }]
            list.performScrollToNode(m)
            // performScrollToNode leaves a node clipped at the list's edge where it is: bring it to the middle.
            rule.onAllNodes(m).fetchSemanticsNodes().firstOrNull { !it.visible }?.let { n ->
                val dy = n.positionInRoot.y + n.size.height / 2f - list.fetchSemanticsNode().boundsInRoot.center.y
                list.performSemanticsAction(SemanticsActions.ScrollBy) { it(0f, dy) }
            }
        }
        shown(m)
    }

    /** Taps the first node matching [m] that has visible bounds, scrolling until one has. */
    fun tap(m: SemanticsMatcher) {
        if (!shown(m)) scrollTo(m)
        val all = rule.onAllNodes(m)
        val node = all[all.fetchSemanticsNodes().indexOfFirst { it.visible }]
        // Its click action where it has one: the floating top bar and dock cover the list's edges.
        if (SemanticsActions.OnClick in node.fetchSemanticsNode().config) node.performSemanticsAction(SemanticsActions.OnClick)
        else node.performClick()
    }

    /** Lets main-thread work and simulated time run (as a user waits) until [done], at most ~20 s. */
    fun waitUntil(what: String, done: () -> Boolean) {
        repeat(80) {
            // The start-up update check may offer an update at any point: the user puts it off.
            if (shown(hasText("Later"))) {
                tap(hasText("Later"))
                updatesPutOff++
            }
            if (done()) return
            Thread.sleep(250)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250))
            rule.waitForIdle()
        }
        throw AssertionError("timed out: $what; on screen: ${screen()}")
    }

    /** The texts on screen (typed ones too), for failure messages. */
    fun screen(): List<String> = rule.onAllNodes(isRoot()).fetchSemanticsNodes().flatMap { root ->
        generateSequence(listOf(root)) { level -> level.flatMap { it.children }.ifEmpty { null } }.flatten()
            .mapNotNull { n -> (n.config.getOrNull(SemanticsProperties.Text) ?: n.config.getOrNull(SemanticsProperties.EditableText)?.let { listOf(it) })?.joinToString(" ") }
    }
}
