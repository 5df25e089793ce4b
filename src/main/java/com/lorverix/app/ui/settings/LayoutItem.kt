/*
 * Renders the collapsible Today layout row of the settings list, summarising how many layout rows
 * exist and how many are hidden, and showing TodayLayoutSettings with the current settings and
 * rows.
 */
package com.lorverix.app.ui.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import com.lorverix.app.data.settings.AppSettings

/** The Today-layout lazy item of the You settings tab; the content TodayLayoutSettings. */
class LayoutItem(
    private val sections: ExpandedSections,
    private val layoutRows: State<List<LayoutRow>>,
    private val vm: YouViewModel,
    private val settings: State<AppSettings>,
) {

    @Composable
    operator fun invoke(scope: LazyItemScope) {
        val lr by layoutRows
        val s by settings
        // For example, five rows with two hidden gives layoutSummary(5, 2); isOpen and toggle must
        // use the same "layout" key.
        SettingsSection(
                "Today layout",
                YouLogic.layoutSummary(lr.size, lr.count { it.hidden }),
                sections.isOpen("layout"),
                onToggle = { sections.toggle("layout") },
            ) {
                TodayLayoutSettings(s, lr, vm)
            }
    }
}
