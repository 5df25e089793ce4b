/*
 * Draws the Integrations section body, feeding the stored metadata API key to IntegrationsContent
 * and writing each edit back through the view model.
 */
package com.lorverix.app.ui.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.lorverix.app.data.settings.AppSettings

/** Body of the Integrations section. */
internal class IntegrationsSectionContent(
    private val vm: YouViewModel,
    private val settings: State<AppSettings>,
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(scope: ColumnScope) {
        val metadataApiKey = settings.value.metadataApiKey
        // Whitespace is trimmed before storing, so a key pasted with surrounding spaces or a
        // newline is saved without them.
        val onKeyChange = { key: String ->
            vm.update { it.copy(metadataApiKey = key.trim()) }
        }
        IntegrationsContent(metadataApiKey, onKeyChange)
    }
}
