/*
 * Renders the collapsible Appearance row of the settings list: it reads AppSettings, builds a
 * summary from the accent and font-size labels, and shows AppearanceSettings in the body.
 */
package com.lorverix.app.ui.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import com.lorverix.app.data.settings.AppSettings
import com.lorverix.app.ui.theme.AccentChoice

/** The Appearance lazy item of the You settings tab; the content AppearanceSettings. */
class AppearanceItem(
    private val sections: ExpandedSections,
    private val settings: State<AppSettings>,
    private val vm: YouViewModel,
) {

    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // Reading the delegated State during composition makes this row recompose whenever the
        // settings change.
        val s by settings
        // Only "s" and "l" map to Small and Large; every other fontScale value shows as Medium.
        SettingsSection("Appearance",
                YouLogic.appearanceSummary(
                    AccentChoice.of(s.accent).label,
                    when (s.fontScale) {
                        "s" -> "Small"
                        "l" -> "Large"
                        else -> "Medium"
                    }),
                sections.isOpen("appearance"),
                onToggle = { sections.toggle("appearance") }) {
                AppearanceSettings(s, vm)
            }
    }
}
