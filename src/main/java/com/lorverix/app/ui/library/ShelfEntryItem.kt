/*
 * Draws one shelf row with the poster, the name, a type and year line, an optional progress bar
 * and a status badge. A tap calls open with the entry through OpenEntryAction, and a long press
 * calls openMenu. The selection set is only read here, so a row shows Selected once its key has
 * been added elsewhere. The menu composable is emitted after the row rather than inside it.
 */
package com.lorverix.app.ui.library

import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.lorverix.app.ui.common.ArtImage
import com.lorverix.app.ui.common.Badge
import com.lorverix.app.ui.common.ProgressBar
import com.lorverix.app.ui.theme.Paper as paper
import com.lorverix.app.ui.theme.PaperMuted as paperMuted

@Composable
internal fun ShelfEntryItem(
    entry: ShelfEntry,
    open: (ShelfEntry) -> Unit,
    selected: MutableState<Set<String>>,
    openMenu: () -> Unit,
    menu: @Composable () -> Unit,
) {
    // Remembered on open and entry, so the click handler keeps the same instance across
    // recompositions until either of them changes.
    val openEntry = remember(open, entry) { OpenEntryAction(open, entry) }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .combinedClickable(onClick = openEntry, onLongClick = openMenu)
            .padding(horizontal = 20.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        ArtImage(
            src = entry.item.poster,
            label = entry.item.name,
            modifier = Modifier.width(54.dp).height(80.dp).clip(RoundedCornerShape(5.dp))
        )
        Column(modifier = Modifier.weight(1f).padding(start = 14.dp)) {
            Text(
                entry.item.name,
                color = paper,
                style = MaterialTheme.typography.titleMedium,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            // Capitalises only the first character of the type and drops a null year: "movie" with
            // year 2019 gives "Movie  ·  2019", and with a null year just "Movie".
            Text(
                listOfNotNull(
                    entry.item.type.replaceFirstChar { it.uppercase() },
                    entry.item.year,
                ).joinToString("  \u00b7  "),
                style = MaterialTheme.typography.bodyMedium,
                color = paperMuted,
            )
            // No bar is drawn when progress is null.
            entry.progress?.let { ProgressBar(it, modifier = Modifier.padding(top = 6.dp).width(120.dp)) }
        }
        when {
            // Selection is checked first, so a selected, watched entry shows only Selected, and an
            // entry that is neither shows no badge.
            keyOf(entry) in selected.value ->
                Badge("Selected")

            entry.watched ->
                Badge("Seen")
        }
    }
    // Emitted as a sibling after the Row, so whatever menu draws is not laid out inside the
    // clickable row.
    menu()
}
