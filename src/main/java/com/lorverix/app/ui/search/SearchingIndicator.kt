/*
 * Shows a centered loading message built from the pending count of the SearchResults it was
 * constructed with.
 */
package com.lorverix.app.ui.search

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.lorverix.app.data.repo.SearchResults
import com.lorverix.app.ui.common.CenterLoading

/** Inline spinner showing how many catalogs are still being searched. */
internal class SearchingIndicator(private val results: SearchResults) {
    @Composable
    fun LazyItemScope.Content() {
        // With pending 1 this reads "Searching 1 catalog", with 3 it reads "Searching 3 catalogs",
        // and 0 also takes the plural.
        CenterLoading(
            message = "Searching ${results.pending} catalog${if (results.pending == 1) "" else "s"}"
        )
    }
}
