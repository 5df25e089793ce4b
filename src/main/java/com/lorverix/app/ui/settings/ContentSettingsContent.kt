/*
 * Adapts the Content section body to a ColumnScope lambda, reading the settings snapshot from
 * State at composition and passing it with the view model to ContentSettings.
 */
package com.lorverix.app.ui.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.lorverix.app.data.settings.AppSettings

/** Body of the Content settings section. */
internal class ContentSettingsContent(
    private val vm: YouViewModel,
    private val settings: State<AppSettings>,
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(scope: ColumnScope) {
        ContentSettings(settings.value, vm)
    }
}
