/*
 * Hosts the Compose UI. On creation it installs the splash screen, draws edge to edge under
 * transparent dark bars, reads the shared container from the application, and renders the app and
 * its update dialog inside a theme and composition locals driven by the settings flow. VIEW
 * intents, whether they arrive at creation or through onNewIntent, are stored in the container's
 * pendingLink. Each resume asks the updater to continue any pending install.
 */
package com.lorverix.app

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.lorverix.app.data.settings.AppSettings
import com.lorverix.app.ui.common.LocalContainer
import com.lorverix.app.ui.common.LocalReduceMotion
import com.lorverix.app.ui.nav.LorverixApp
import com.lorverix.app.ui.theme.LorverixTheme
import com.lorverix.app.ui.update.UpdateDialog

class MainActivity : ComponentActivity() {

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the activity's intent so that later reads of intent see this newer one instead
        // of the launch intent.
        setIntent(intent)
        handleLink(intent)
    }

    private fun handleLink(intent: Intent?) {
        if (intent?.action != Intent.ACTION_VIEW) return
        // Only VIEW intents with a non-blank URI get past this point; any other action, or a
        // missing or blank URI, is ignored.
        val data = intent.data?.toString()?.takeIf { it.isNotBlank() } ?: return
        (application as LorverixApplication).container.pendingLink.value = data
        // Clearing the URI means a later handleLink on the same intent object, such as the one in
        // onCreate after recreation, finds no data and does not post the link again.
        intent.data = null
    }

    override fun onResume() {
        super.onResume()
        (application as LorverixApplication).container.updates.resumeInstallIfPending()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Must run before super.onCreate().
        installSplashScreen()
        super.onCreate(savedInstanceState)
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.dark(Color.TRANSPARENT),
            navigationBarStyle = SystemBarStyle.dark(Color.TRANSPARENT),
        )
        val container = (application as LorverixApplication).container
        handleLink(intent)
        setContent {
            // Until the settings flow emits, default AppSettings() is used. Collection pauses
            // while the lifecycle is below STARTED.
            val settings by container.settings.settings.collectAsStateWithLifecycle(AppSettings())
            LorverixTheme(accent = settings.accent, fontScale = settings.fontScale) {
                // Read once and remembered for this composition. A system animator duration scale
                // of exactly 0 counts as reduced motion; when the setting is absent, the default
                // of 1 means it does not.
                val reduceMotionSystem = remember {
                    Settings.Global.getFloat(
                        contentResolver,
                        Settings.Global.ANIMATOR_DURATION_SCALE,
                        1f,
                    ) == 0f
                }
                CompositionLocalProvider(
                    LocalContainer provides container,
                    LocalReduceMotion provides (settings.reduceMotion || reduceMotionSystem),
                ) {
                    LorverixApp()
                    // Composed after LorverixApp under the same theme and locals, so the dialog
                    // sits above the app content.
                    UpdateDialog(container.updates)
                }
            }
        }
    }
}
