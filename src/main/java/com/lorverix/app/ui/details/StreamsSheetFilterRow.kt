/*
 * Renders a horizontally scrolling row of filter chips for two option lists and writes the choices
 * into MutableState holders owned by the caller. Each chip toggles its own filter between its
 * option and null. Any change, including Clear, also empties the shared expanded set. Content is
 * an extension on LazyItemScope, so it can only be called from inside a lazy list item.
 */
package com.lorverix.app.ui.details

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.lorverix.app.ui.common.InkChip
import com.lorverix.app.ui.common.InkTextButton
import com.lorverix.app.ui.theme.PaperMuted

/**
 * A null qFilter or lFilter means that filter is off; expanded holds the keys of opened groups,
 * such as the "all" key used by the show-more row.
 */
internal class StreamsSheetFilterRow(
    private val qOpts: List<String>,
    private val lOpts: List<String>,
    private val qFilter: MutableState<String?>,
    private val expanded: MutableState<Set<String>>,
    private val lFilter: MutableState<String?>,
) {
    @Composable
    fun LazyItemScope.Content() {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .horizontalScroll(rememberScrollState())
                .padding(horizontal = 16.dp, vertical = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The label is always drawn, even when neither list shows any chips.
            Text(
                "SHOW",
                style = MaterialTheme.typography.labelMedium,
                color = PaperMuted,
            )
            // Chips appear only with two or more options, so a list with zero or one option can't
            // be set from this row.
            if (qOpts.size > 1) {
                // Tapping the selected chip turns the filter off, and tapping another one replaces
                // it. For example, with qFilter "A", tapping "A" gives null and tapping "B" gives
                // "B". Each tap then resets expanded to the empty set.
                qOpts.forEach { q ->
                    InkChip(
                        text = q,
                        selected = qFilter.value == q,
                        onClick = {
                            qFilter.value = if (qFilter.value == q) null else q
                            expanded.value = emptySet()
                        },
                    )
                }
            }
            // This follows the same two-option rule and toggle rule as the first list, but writes
            // to lFilter.
            if (lOpts.size > 1) {
                lOpts.forEach { l ->
                    InkChip(
                        text = l,
                        selected = lFilter.value == l,
                        onClick = {
                            lFilter.value = if (lFilter.value == l) null else l
                            expanded.value = emptySet()
                        },
                    )
                }
            }
            // Clear appears only while at least one filter is set; it turns both filters off and
            // empties expanded.
            if (qFilter.value != null || lFilter.value != null) {
                InkTextButton(
                    text = "Clear",
                    onClick = {
                        qFilter.value = null
                        lFilter.value = null
                        expanded.value = emptySet()
                    },
                )
            }
        }
    }

}
