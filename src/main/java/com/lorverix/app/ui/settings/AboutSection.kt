/*
 * Builds the About panel of the settings list as a collapsible section that reads settings and
 * update state and sends user actions back to the view model. The State objects come from the
 * caller and are read inside Content, so Compose redraws the panel when they change. The toggle
 * writes through vm.update, the check button calls vm.checkForUpdates, and the reset button only
 * raises confirmReset. updateLine turns each UpdateState into the one status text shown.
 */
package com.lorverix.app.ui.settings

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.lorverix.app.data.settings.AppSettings
import com.lorverix.app.data.update.UpdateState
import com.lorverix.app.ui.common.InkTextButton
import com.lorverix.app.ui.theme.Gold as gold
import com.lorverix.app.ui.theme.Paper as paper
import com.lorverix.app.ui.theme.PaperMuted as paperMuted
import com.lorverix.app.ui.theme.Vermilion as vermilion

// About: the version line, the update controls and the settings reset. The
// summary mentions the installed version.
class AboutSection(
    private val vm: YouViewModel,
    private val sections: ExpandedSections,
    private val settings: State<AppSettings>,
    private val updateState: State<UpdateState>,
    private val confirmReset: MutableState<Boolean>,
) {
    /**
     * Content is an extension on LazyItemScope, so it can only be called from inside a lazy list
     * item block.
     */
    @Composable
    fun LazyItemScope.Content() {
        val summary = "Version ${vm.updates.installedVersionName}"
        // The same "about" key both reads and toggles the open state, so both uses must change
        // together.
        SettingsSection("About", summary, sections.isOpen("about"), { sections.toggle("about") }) {
            // The lambda copies the current settings and replaces only autoUpdateCheck with the
            // new value, keeping every other field.
            ToggleRow(
                "Check for updates automatically",
                "Looks at updates.example at most every 12 hours",
                settings.value.autoUpdateCheck,
            ) { v -> vm.update { it.copy(autoUpdateCheck = v) } }
            Column(
                modifier = Modifier.padding(horizontal = 16.dp),
            ) {
                Text("Lorverix", color = paper, style = MaterialTheme.typography.bodyLarge)
                Text(
                    "An independent player for sources you add yourself. It hosts no content.",
                    color = paperMuted,
                    style = MaterialTheme.typography.bodyMedium,
                )
                // The body repeats the version name from the summary and adds the version code in
                // parentheses.
                Text(
                    "Version ${vm.updates.installedVersionName} (${vm.updates.installedVersionCode})",
                    color = paperMuted,
                    style = MaterialTheme.typography.labelMedium,
                    modifier = Modifier.padding(top = 6.dp),
                )
                // Only Failed turns the status line vermilion, and every other state keeps it
                // muted.
                Text(
                    updateLine(updateState.value),
                    color = if (updateState.value is UpdateState.Failed) vermilion else paperMuted,
                    style = MaterialTheme.typography.labelMedium,
                    modifier = Modifier.padding(top = 2.dp),
                )
                // Shown muted while a check or download is running.
                InkTextButton(
                    "Check for updates",
                    vm::checkForUpdates,
                    color = if (updateState.value is UpdateState.Checking ||
                        updateState.value is UpdateState.Downloading) paperMuted else gold,
                )
                // Tapping changes no settings here; it only sets confirmReset to true, and whoever
                // observes that flag handles the confirmation.
                InkTextButton("Reset all settings", { confirmReset.value = true }, color = vermilion)
            }
        }
    }

}

/** The one status line under the version: what the last update check found, or what runs now. */
fun updateLine(state: UpdateState): String = when (state) {
    // The when covers each listed state. For Downloading, progress is multiplied by 100 and
    // truncated, so 0.457 gives 45%.
    UpdateState.Idle -> "Not checked since the app started."
    UpdateState.Checking -> "Checking for updates…"
    UpdateState.UpToDate -> "You have the latest version."
    is UpdateState.Available -> "Version ${state.manifest.versionName} is available."
    is UpdateState.Downloading -> "Downloading ${state.manifest.versionName}: ${(state.progress * 100).toInt()}%"
    is UpdateState.Ready -> "Version ${state.manifest.versionName} is ready to install."
    is UpdateState.Failed -> "Update check failed: ${state.message}"
}
