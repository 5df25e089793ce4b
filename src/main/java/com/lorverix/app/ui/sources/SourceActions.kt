/*
 * Renders a status block and action buttons for one Source in a lazy list. SourceActions is built
 * with the source, its SourceDetailViewModel and an Android Context. Its Content extension runs on
 * LazyItemScope, so it can only be called from an item of a lazy list. Content reads the source's
 * fetch time, error and configuration flag to choose the text it shows. Its buttons pass the same
 * source to model.refresh or, with the stored context, to openConfigure.
 */
package com.lorverix.app.ui.sources

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.lorverix.app.domain.model.Source
import com.lorverix.app.ui.common.InkTextButton
import com.lorverix.app.ui.theme.Gold as gold
import com.lorverix.app.ui.theme.Paper as paper
import com.lorverix.app.ui.theme.PaperMuted as paperMuted
import com.lorverix.app.ui.theme.Vermilion as vermilion
import java.text.DateFormat
import java.util.Date

internal class SourceActions(
    private val source: Source,
    private val model: SourceDetailViewModel,
    private val context: Context,
) {
    @Composable
    fun LazyItemScope.Content() {
        Column(
            modifier = Modifier.padding(horizontal = 20.dp),
            verticalArrangement = Arrangement.spacedBy(2.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // Medium date plus short time, using the JVM default locale; formatting a Date also
            // uses the default time zone.
            val fmt =
                DateFormat.getDateTimeInstance(
                    DateFormat.MEDIUM,
                    DateFormat.SHORT,
                )
            Text(
                text =
                    "Last refreshed: " +
                        if (source.fetchedAt > 0) {
                            fmt.format(Date(source.fetchedAt))
                        } else {
                            "never"
                        },
                color = paper,
                style = MaterialTheme.typography.bodyMedium,
            )
            // Copied into a local so the null check below can smart-cast it to a non-null string.
            val lastError = source.lastError
            if (lastError != null) {
                val errorTime = source.lastErrorAt
                // With no lastErrorAt the suffix is empty, so the line ends right after the error
                // message.
                val suffix = errorTime?.let { " (" + fmt.format(Date(it)) + ")" }
                    ?: ""
                Text(
                    text = "Last problem: " + lastError + suffix,
                    color = vermilion,
                    style = MaterialTheme.typography.bodyMedium,
                )
            } else {
                Text(
                    text = "No problems reported.",
                    color = paperMuted,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
            if (source.needsConfiguration) {
                Text(
                    text =
                        "This source needs configuring on its own page before it works.",
                    color = gold,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
            Row(
                modifier = Modifier.padding(top = 4.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                InkTextButton(
                    text = "Refresh now",
                    onClick = { model.refresh(source) },
                )
                // Offered only together with the gold warning above, since both depend on
                // needsConfiguration.
                if (source.needsConfiguration) {
                    InkTextButton(
                        text = "Configure",
                        onClick = { openConfigure(context, source) },
                    )
                }
            }
        }
    }
}
