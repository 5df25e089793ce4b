/*
 * Shows a muted hint line when the active type filter leaves no results. The line names the
 * filter's label and suggests switching to All.
 */
package com.lorverix.app.ui.search

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.lorverix.app.domain.Ux
import com.lorverix.app.ui.theme.PaperMuted as paperMuted

@Composable
internal fun LazyItemScope.TypeFilterHintItem(typeFilter: State<String>) {
    // Reading typeFilter.value here means the hint recomposes whenever the filter changes.
    Text(
        "No ${Ux.typeFilterLabel(typeFilter.value).lowercase()} results. Try All.",
        modifier = Modifier.padding(horizontal = 20.dp, vertical = 12.dp),
        color = paperMuted,
        style = MaterialTheme.typography.bodyMedium,
    )
}
