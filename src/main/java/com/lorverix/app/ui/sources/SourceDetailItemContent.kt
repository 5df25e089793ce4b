/*
 * Renders a source's header inside a lazy list item: a title row with an enable switch, a muted
 * line built from host, a plain-http note and the manifest version, an optional description, and a
 * row of resource badges. The switch only forwards the new value to the view model. Its checked
 * state is read from the Source passed in, so it changes only when a new Source is supplied.
 */
package com.lorverix.app.ui.sources

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.lorverix.app.domain.model.Source
import com.lorverix.app.ui.common.Badge
import com.lorverix.app.ui.theme.Paper as paper
import com.lorverix.app.ui.theme.PaperMuted as paperMuted

/**
 * Header item of SourceDetailScreen's list: name, enable switch,
 * host and version line, description and resource badges.
 */
@Suppress("ClassName")
internal class SourceDetailItemContent(
    private val source: Source,
    private val viewModel: SourceDetailViewModel,
) {

    /**
     * As a LazyItemScope extension this can only be called from within a lazy list item.
     */
    @Composable
    fun LazyItemScope.Content() {
        Column(
            modifier = Modifier.padding(horizontal = 20.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            // Name followed by the enable switch.
            Row(verticalAlignment = Alignment.CenterVertically) {
                // weight(1f) gives the name all width left over after the switch, keeping the
                // switch at the row's end.
                Text(
                    source.displayName,
                    color = paper,
                    style = MaterialTheme.typography.titleLarge,
                    modifier = Modifier.weight(1f),
                )
                // The content description names the source, since the switch has no label of its
                // own tied to it.
                Switch(
                    checked = source.enabled,
                    onCheckedChange = { viewModel.setEnabled(source, it) },
                    modifier = Modifier.semantics { contentDescription = "Enable ${source.displayName}" },
                )
            }
            // Each suffix carries its own leading separator, so absent parts leave no stray dots.
            // For example, an http source with version 2.1 gives "h  ·  plain http  ·  v2.1",
            // while an https source with a blank version shows only "h".
            val insecure = if (source.isHttp) "  ·  plain http" else ""
            val version = source.manifest.version
                .takeIf { it.isNotBlank() }
                ?.let { "  ·  v$it" }
                .orEmpty()
            Text(
                "${source.host}$insecure$version",
                color = paperMuted,
                style = MaterialTheme.typography.labelMedium,
            )
            // Skipped when blank, so no empty Text takes up spacing in the column.
            if (source.manifest.description.isNotBlank()) {
                Text(
                    source.manifest.description,
                    color = paperMuted,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
            Row(
                modifier = Modifier.padding(top = 4.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // Names are de-duplicated, so resources sharing a name yield one badge, kept in
                // first-occurrence order. An empty list leaves the row empty.
                source.manifest.resources
                    .map { it.name }
                    .distinct()
                    .forEach { resourceName -> Badge(resourceName) }
            }
        }
    }
}
