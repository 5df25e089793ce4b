/*
 * Renders a horizontal row of posters for the best-matching results, each paired with the search
 * group it came from. Each poster's saved and watched flags come from the two observed key sets,
 * so the row updates when those sets change. Save, watched and open clicks go through the view
 * model and navigator.
 */
package com.lorverix.app.ui.search

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp

import com.lorverix.app.data.repo.SearchGroup
import com.lorverix.app.domain.model.MetaPreview
import com.lorverix.app.ui.common.ActionPoster
import com.lorverix.app.ui.common.SectionHeader
import com.lorverix.app.ui.nav.Navigator

/**
 * "Best match" section: a header followed by a row of exact-title posters.
 */
internal class BestMatchItem(
    private val best: List<Pair<MetaPreview, SearchGroup>>,
    private val saved: State<Set<String>>,
    private val watchedKeys: State<Set<String>>,
    private val vm: SearchViewModel,
    private val navigator: Navigator,
) {
    @Composable
    fun LazyItemScope.Content() {
        Column {
            SectionHeader("Best match", label = "Exact title")
            LazyRow(
                contentPadding = PaddingValues(horizontal = 20.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // Each item's key joins its group's entry key with the preview id, which lets
                // Compose track posters across recompositions.
                items(
                    count = best.size,
                    key = { i ->
                        val (m, g) = best[i]
                        "${g.entry.key}${m.id}"
                    },
                ) { i ->
                    val (m, g) = best[i]
                    // The catalog type is the fallback for the lookup key and is also the type
                    // passed to the poster, both toggle actions and navigation.
                    val gt = g.entry.catalog.type
                    // Saved and watched sets are keyed by "type|id", falling back to the catalog type.
                    val key = (m.type.ifBlank { gt }) + "|" + m.id
                    // For a blank preview type, catalog type movie and id 42, the lookup key is
                    // movie|42. The remember blocks keep each toggle action until vm, m or gt
                    // changes.
                    ActionPoster(m, gt, key in saved.value, key in watchedKeys.value,
                        remember(vm, m, gt) { SaveToggleAction(vm, m, gt) },
                        remember(vm, m, gt) { WatchedToggleAction(vm, m, gt) },
                        {
                            // The recent search is committed before navigating, in the same order
                            // as OpenDetailsAction.
                            vm.commitRecent()
                            navigator.openDetails(m, gt, g.entry.source.id)
                        })
                }
            }
        }
    }
}
