/*
 * Turns the controller's update state into a single dialog, or into no dialog at all. The buttons
 * call controller methods directly, so the controller makes every state change and this code only
 * redraws when the state flow emits. An Available state shows its dialog only when its prompt flag
 * is set. The Downloading dialog has an empty dismiss handler, so tapping outside it or pressing
 * back leaves it open, and Cancel is the only way to close it.
 */
package com.lorverix.app.ui.update

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.lorverix.app.data.update.UpdateController
import com.lorverix.app.data.update.UpdateManifest
import com.lorverix.app.data.update.UpdateState
import com.lorverix.app.ui.common.InkTextButton
import com.lorverix.app.ui.theme.Gold as gold
import com.lorverix.app.ui.theme.InkSurface as inkSurface
import com.lorverix.app.ui.theme.Paper as paper
import com.lorverix.app.ui.theme.PaperMuted as paperMuted
import com.lorverix.app.ui.theme.Vermilion as vermilion

/**
 * Renders the update UI for whatever state the [UpdateController] is in.
 */
@Composable
fun UpdateDialog(controller: UpdateController) {
    // Collection follows the lifecycle and pauses while the screen is below STARTED, so the dialog
    // shows the latest state when the user comes back.
    val state by controller.state.collectAsStateWithLifecycle()
    // The value is bound to s because a delegated local cannot be smart-cast, and each branch
    // needs the fields of its own subtype.
    when (val s = state) {
        is UpdateState.Available -> if (s.prompt) {
            // When prompt is false, this branch draws nothing, the same as the else branch.
            AlertDialog(
                onDismissRequest = controller::dismissPrompt,
                title = { Text("Lorverix update available") },
                text = { Notes(s.manifest, controller.installedVersionName) },
                confirmButton = { InkTextButton("Update now", controller::download) },
                dismissButton = {
                    Row {
                        // Both dismiss actions sit in one Row because dismissButton is a single
                        // slot.
                        InkTextButton("Skip this version", controller::skipVersion, color = paperMuted)
                        InkTextButton("Later", controller::dismissPrompt, color = paperMuted)
                    }
                },
                containerColor = inkSurface,
                titleContentColor = paper,
                textContentColor = paperMuted,
            )
        }
        is UpdateState.Downloading -> AlertDialog(
            onDismissRequest = { /* in flight — keep it until cancelled or done */ },
            title = { Text("Downloading ${s.manifest.versionName}") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Progress is passed as a lambda, so the indicator reads the current value
                    // when it draws, and it is treated as a 0–1 fraction.
                    LinearProgressIndicator(
                        progress = { s.progress },
                        modifier = Modifier.fillMaxWidth(),
                        color = vermilion,
                    )
                    // The percentage is truncated, not rounded. For example, 0.426 becomes 42.6,
                    // which toInt turns into 42.
                    Text("${(s.progress * 100).toInt()}%")
                }
            },
            confirmButton = {},
            dismissButton = {
                InkTextButton("Cancel", controller::cancelDownload, color = paperMuted)
            },
            containerColor = inkSurface,
            titleContentColor = paper,
            textContentColor = paperMuted,
        )
        is UpdateState.Ready -> AlertDialog(
            onDismissRequest = controller::dismissPrompt,
            title = { Text("Ready to install") },
            text = {
                Text(
                    "Version ${s.manifest.versionName} is downloaded and verified. If Android asks, " +
                        "allow Lorverix to install apps, then come back and tap Install.",
                )
            },
            confirmButton = { InkTextButton("Install", { controller.install() }) },
            dismissButton = {
                InkTextButton("Later", controller::dismissPrompt, color = paperMuted)
            },
            containerColor = inkSurface,
            titleContentColor = paper,
            textContentColor = paperMuted,
        )
        is UpdateState.Failed -> AlertDialog(
            onDismissRequest = controller::dismissPrompt,
            title = { Text("Update failed") },
            text = { Text(s.message) },
            confirmButton = {
                InkTextButton("OK", controller::dismissPrompt, color = vermilion)
            },
            containerColor = inkSurface,
            titleContentColor = paper,
            textContentColor = paperMuted,
        )
        else -> Unit // Other states show no dialog.
    }
}

/**
 * Builds the body of the Available prompt, and the column scrolls so long release notes stay
 * inside the dialog's text area.
 */
@Composable
private fun Notes(manifest: UpdateManifest, installed: String) {
    Column(
        modifier = Modifier.verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Text("Version ${manifest.versionName} is ready (you have $installed).", color = paper)
        // Notes that are empty or only whitespace add no line.
        if (manifest.notes.isNotBlank()) Text(manifest.notes, style = MaterialTheme.typography.bodyMedium)
        // A size of zero or less counts as unknown, so no size line is shown.
        if (manifest.sizeBytes > 0) {
            // The divisor is 1024², so this gives binary megabytes. For example, 3,000,000 bytes
            // is 2.86, which shows as "2.9 MB". The format uses the default locale, so the decimal
            // mark can be a comma.
            val mb = "%.1f MB".format(manifest.sizeBytes / 1_048_576.0)
            Text(mb, color = gold, style = MaterialTheme.typography.labelMedium)
        }
    }
}
