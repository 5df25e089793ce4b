/*
 * Shows a header badge whose text follows the pluginsEnabled setting: "Running on" when true,
 * "Off" otherwise; reading settings.value ties it to settings changes.
 */
package com.lorverix.app.ui.settings

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.lorverix.app.data.settings.AppSettings
import com.lorverix.app.ui.common.Badge

/** Header badge of the Repositories section. */
internal class RepositoriesBadge(
    private val settings: State<AppSettings>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Badge(if (settings.value.pluginsEnabled) "Running on" else "Off")
    }
}
