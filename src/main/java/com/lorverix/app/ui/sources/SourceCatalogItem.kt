/*
 * Draws one entry of a lazy list of a source's catalogs. An index picks a ManifestCatalog, its
 * matching CatalogPref is looked up, and the entry then shows either a notice or two switches.
 * Switch states are read from the prefs and hidden State values, and each toggle is handed to vm.
 */
package com.lorverix.app.ui.sources

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

import com.lorverix.app.domain.model.CatalogEntry
import com.lorverix.app.domain.model.CatalogPref
import com.lorverix.app.domain.model.ManifestCatalog
import com.lorverix.app.domain.model.Source
import com.lorverix.app.domain.model.displayName
import com.lorverix.app.domain.model.needsInput
import com.lorverix.app.ui.theme.Gold as gold
import com.lorverix.app.ui.theme.Paper as paper
import com.lorverix.app.ui.theme.PaperMuted as paperMuted

/**
 * The index i reads items directly, so an index past the end throws IndexOutOfBoundsException.
 */
internal class SourceCatalogItem(
    private val items: List<ManifestCatalog>,
    private val source: Source,
    private val prefs: State<List<CatalogPref>>,
    private val vm: SourceDetailViewModel,
    private val hidden: State<Map<String, Boolean>>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, i: Int) {
        val c = items[i]
        val entry = CatalogEntry(source, c)
        // A pref matches only when source id, type and catalog id all agree. With duplicates the
        // first one wins, and with no match pref is null.
        val pref = prefs.value.firstOrNull {
            it.sourceId == source.id && it.type == c.type && it.catalogId == c.id
        }
        Column(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp, vertical = 6.dp),
        ) {
            // Name and type are joined by a middle dot (U+00B7), with two spaces on each side.
            Text("${c.displayName}  \u00b7  ${c.type}", color = paper, style = MaterialTheme.typography.bodyLarge)
            val blocked = c.needsInput
            // When needsInput is true only the notice is drawn, so neither switch exists for that
            // catalog.
            if (blocked) {
                Text(
                    "Needs input this app cannot supply, so it is not shown on Today or Browse.",
                    color = gold, style = MaterialTheme.typography.labelMedium,
                )
            } else {
                Row(Modifier, verticalAlignment = Alignment.CenterVertically) {
                    Text("On Today", color = paperMuted, style = MaterialTheme.typography.bodyMedium, modifier = Modifier.weight(1f))
                    // The switch is on unless hidden maps the entry's webKey to true, so a missing
                    // key or false both count as visible.
                    Switch(
                        checked = hidden.value[entry.webKey] != true,
                        onCheckedChange = { vm.setTodayVisible(entry, it) },
                        modifier = Modifier.semantics(properties = TodayToggleSemantics(c)),
                    )
                }
                Row(Modifier, verticalAlignment = Alignment.CenterVertically) {
                    Text("In Browse", color = paperMuted, style = MaterialTheme.typography.bodyMedium, modifier = Modifier.weight(1f))
                    // With no matching pref the switch defaults to on, so a catalog without a
                    // saved preference shows as in Browse.
                    Switch(
                        checked = pref?.showInBrowse ?: true,
                        onCheckedChange = { vm.setBrowse(source, c, it) },
                        modifier = Modifier.semantics(properties = BrowseToggleSemantics(c)),
                    )
                }
            }
        }
    }
}
