/*
 * Renders the collapsible Sources row of the settings list, summarising total and enabled source
 * counts and showing SourcesContent, which gets the add-source UI state, view model, navigator and
 * context.
 */
package com.lorverix.app.ui.settings

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import com.lorverix.app.domain.model.Source
import com.lorverix.app.ui.nav.Navigator

/**
 * The Sources lazy item of the You settings tab; the content SourcesContent.
 */
class SourcesItem(
    private val sections: ExpandedSections,
    private val sources: State<List<Source>>,
    private val vm: YouViewModel,
    private val navigator: Navigator,
    private val context: Context,
    private val add: State<AddSourceUi>,
    private val removing: MutableState<Source?>,
) {

    @Composable
    operator fun invoke(scope: LazyItemScope) {
        val sc by sources
        val ad by add
        // For example, four sources with three enabled gives sourcesSummary(4, 3).
        SettingsSection(
                "Sources",
                YouLogic.sourcesSummary(sc.size, sc.count { it.enabled }),
                sections.isOpen("sources"),
                onToggle = { sections.toggle("sources") },
            ) {
                // onRemove only records the chosen source in the shared removing state; this item
                // deletes nothing itself.
                SourcesContent(sc, ad, vm, navigator, context,
                    onRemove = { removing.value = it })
            }
    }
}
