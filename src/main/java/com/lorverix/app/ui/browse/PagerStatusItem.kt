/*
 * Shows the pager's status as one grid cell: an error note with a retry action, a loading spinner,
 * or a note that the catalog is exhausted.
 */
package com.lorverix.app.ui.browse

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.lorverix.app.data.repo.PagerState
import com.lorverix.app.ui.common.CenterLoading
import com.lorverix.app.ui.common.ErrorNote
import com.lorverix.app.ui.theme.PaperMuted as paperMuted

internal class PagerStatusItem(
    private val pagerState: PagerState,
    private val viewModel: BrowseViewModel,
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope) {
        // The branches are checked in order, so an error hides the spinner even while loading, and
        // loading hides the end note; when none is set, nothing is drawn.
        when {
            pagerState.error != null -> ErrorNote(
                message = pagerState.error,
                onRetry = remember(viewModel) { RetryAction(viewModel) },
            )
            pagerState.loading -> CenterLoading(Modifier.fillMaxWidth().padding(16.dp))
            pagerState.endReached -> Text(
                text = "That is everything this catalog has.",
                modifier = Modifier.fillMaxWidth().padding(16.dp),
                color = paperMuted,
                style = MaterialTheme.typography.labelMedium,
            )
        }
    }
}
