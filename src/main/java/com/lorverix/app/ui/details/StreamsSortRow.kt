/*
 * Renders a horizontally scrollable row of sort chips inside a lazy list item, reading and writing
 * two states owned by the caller. Each chip shows its key's label, plus an arrow when that key is
 * the current sort. Clicking a chip passes the current sort and the key to Ux.nextSort and empties
 * the expanded set. A Reset button appears only while a sort is set and clears both states.
 */
package com.lorverix.app.ui.details

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

import com.lorverix.app.domain.Ux
import com.lorverix.app.ui.common.InkChip
import com.lorverix.app.ui.common.InkTextButton
import com.lorverix.app.ui.theme.PaperMuted as paperMuted

import kotlin.collections.emptySet

/**
 * Every write made from this row to sort is paired with emptying expanded, so the two states
 * change together.
 */
@Composable
internal fun LazyItemScope.StreamsSortRow(
    sort: MutableState<Ux.Sort?>,
    expanded: MutableState<Set<String>>,
) {
    // Sort chips; choosing a key cycles its direction and collapses expanded groups
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        modifier = Modifier
            .fillMaxWidth()
            .horizontalScroll(rememberScrollState())
            .padding(horizontal = 16.dp, vertical = 4.dp),
    ) {
        Text(
            "SORT BY",
            style = MaterialTheme.typography.labelMedium,
            color = paperMuted,
        )
        // One chip per Ux.SortKey entry, in the enum's declaration order.
        for (k in Ux.SortKey.entries) {
            val current = sort.value
            // A null sort leaves every chip unselected and without an arrow.
            val active = current?.key == k
            val arrow = if (active) {
                // Non-null here: active is true only when current has key k.
                if (current!!.desc) " ↓" else " ↑"
            } else ""
            // The spoken description puts the direction into words while the visible text uses an
            // arrow: a key labelled Name with desc true reads "Sort by name, descending".
            Box(modifier = Modifier.semantics(mergeDescendants = false) {
                val direction = if (active) (if (current!!.desc) ", descending" else ", ascending") else ""
                contentDescription = "Sort by ${k.label.lowercase()}$direction"
            }) {
                InkChip(
                    "${k.label}$arrow",
                    selected = active,
                    onClick = {
                        sort.value = Ux.nextSort(sort.value, k)
                        expanded.value = emptySet()
                    },
                )
            }
        }
        // Reset is hidden when sort is null because it would have nothing to clear.
        if (sort.value != null) {
            InkTextButton(
                "Reset",
                onClick = { sort.value = null; expanded.value = emptySet() },
            )
        }
    }
}
