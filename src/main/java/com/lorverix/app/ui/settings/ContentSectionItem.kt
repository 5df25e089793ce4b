/*
 * Renders the Content settings section as a lazy-list item, pairing a header summary built from
 * the current settings with a body drawn by ContentSettingsContent, which gets the same view model
 * and settings State.
 */
package com.lorverix.app.ui.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.lorverix.app.data.settings.AppSettings

/** The Content collapsible section item. */
internal class ContentSectionItem(
    private val sections: ExpandedSections,
    private val settings: State<AppSettings>,
    private val vm: YouViewModel,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        val summary = YouLogic.contentSummary(
            settings.value.hideAdultCatalogs,
            settings.value.rowItemCount.count,
        )
        // Reading and toggling use the same "content" key, so the header follows its own open
        // state.
        val open = sections.isOpen("content")
        SettingsSection(
            title = "Content",
            summary = summary,
            expanded = open,
            onToggle = { sections.toggle("content") },
        ) {
            // Called, not passed: see the note on the item calls in YouScreen.
            ContentSettingsContent(vm, settings)(this)
        }
    }
}
