/*
 * Renders each suggestion string as a full-width row with a search glyph and the text. Tapping a
 * row runs a SubmitQueryAction built from the view model, that suggestion and the keyboard
 * controller.
 */
package com.lorverix.app.ui.search

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.unit.dp
import com.lorverix.app.ui.common.Glyph
import com.lorverix.app.ui.common.GlyphKind
import com.lorverix.app.ui.theme.Paper as paper
import com.lorverix.app.ui.theme.PaperMuted as paperMuted

internal fun LazyListScope.SearchSuggestions(
    items: List<String>,
    vm: SearchViewModel,
    keyboard: SoftwareKeyboardController?,
) {
    // With no key given, rows are tracked by position, and duplicate strings each get their own
    // row.
    items(items) { s ->
        val click = remember(vm, s, keyboard) { SubmitQueryAction(vm, s, keyboard) }
        // Because clickable comes before padding, the tap area and ripple span the full width,
        // including the 20dp side insets.
        Row(
            Modifier
                .fillMaxWidth()
                .heightIn(min = 48.dp)
                .clickable(onClick = click)
                .padding(horizontal = 20.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Glyph(GlyphKind.Search, size = 18.dp, tint = paperMuted)
            // maxLines = 1 keeps a long suggestion to one line of text.
            Text(s, style = MaterialTheme.typography.bodyLarge, color = paper, maxLines = 1)
        }
    }
}
