package com.lorverix.app.start

import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.lorverix.app.MainActivity
import com.lorverix.app.testing.StandIns
import java.io.File
import java.nio.ByteBuffer
import java.time.Duration
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start example, not part of the normal test run (the name doesn't end in Test):
 *
 *   mvn -B -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false [-Dlink=URL] [-Dtap=Text,Text]
 *
 * Starts the app as Android does — the launcher intent, or ACTION_VIEW with the link — against the stand-ins of
 * stubs/ (brought up and pointed at by com.lorverix.app.testing before the Application is created), lets it
 * settle, prints the text on screen and writes target/start/screen.png (and screen.txt). In the link, "{addons}"
 * stands for the addon stand-in, e.g. -Dlink={addons}/cinema/manifest.json. -Dtap taps the nodes with those
 * texts, one after another, letting the app settle after each.
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(sdk = [35], qualifiers = "w390dp-h844dp-xhdpi")
class StartApp {
    @get:Rule
    val rule = createEmptyComposeRule()

    @Test
    fun start() {
        // The process's first native graphics call is made here: made first on a background thread (a poster
        // being decoded), the native library can't find java.nio's buffer classes and aborts the JVM.
        Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).run { copyPixelsToBuffer(ByteBuffer.allocate(4)); copyPixelsFromBuffer(ByteBuffer.allocate(4)) }
        val app = ApplicationProvider.getApplicationContext<Application>()
        val link = System.getProperty("link")?.takeIf { it.isNotBlank() }?.replace("{addons}", StandIns.addons.url)
        val intent = if (link == null) {
            app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        } else {
            Intent(Intent.ACTION_VIEW, Uri.parse(link)).setClass(app, MainActivity::class.java)
        }
        ActivityScenario.launch<MainActivity>(intent).use {
            var text = settle()
            System.getProperty("tap").orEmpty().split(',').filter { it.isNotBlank() }.forEach { label ->
                rule.onAllNodes(hasText(label) or hasContentDescription(label)).onFirst().performClick()
                text = settle()
            }
            val out = File("target/start").apply { mkdirs() }
            val shot = rule.onAllNodes(isRoot()).onFirst().captureToImage().asAndroidBitmap()
            File(out, "screen.png").outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
            File(out, "screen.txt").writeText(text.joinToString("\n", postfix = "\n"))
            println("---- on screen (${intent.action}${link?.let { " $it" }.orEmpty()})")
            text.forEach(::println)
            println("---- screenshot ${shot.width}x${shot.height}: ${File(out, "screen.png").absolutePath}")
        }
    }

    /** Waits until the text on screen stayed the same for a second (at most 20 s), and returns it. */
    private fun settle(): List<String> {
        var last = emptyList<String>()
        var same = 0
        // Counted in rounds: under Robolectric the app's clocks are simulated.
        repeat(80) {
            if (same >= 4) return last
            Thread.sleep(250)
            // The app's delayed main-thread work runs on simulated time: move it on as much as real time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250))
            rule.waitForIdle()
            val now = screenText()
            same = if (now == last) same + 1 else 0
            last = now
        }
        return last
    }

    /** The text of every semantics node of every window, one line each; content descriptions in [ ]. */
    private fun screenText(): List<String> =
        rule.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().flatMap(::lines)

    private fun lines(node: SemanticsNode): List<String> = buildList {
        node.config.getOrNull(SemanticsProperties.Text)?.let { add(it.joinToString(" ")) }
        node.config.getOrNull(SemanticsProperties.EditableText)?.let { add("[edit] $it") }
        node.config.getOrNull(SemanticsProperties.ContentDescription)?.let { add("[${it.joinToString()}]") }
        node.children.forEach { addAll(lines(it)) }
    }
}
