/*
 * Renders the empty-results block for a search list item and chooses between a failure message and
 * a no-match message. When every result group failed, it shows a connection hint. Otherwise it
 * counts the searched catalogs and their distinct sources, then appends ranking suggestions for
 * the trimmed query. Both cases offer a button that opens the sources screen.
 */
package com.lorverix.app.ui.search

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.lorverix.app.data.repo.SearchResults
import com.lorverix.app.domain.SearchRanking
import com.lorverix.app.ui.common.EmptyBlock
import com.lorverix.app.ui.nav.Navigator

@Composable
internal fun LazyItemScope.EmptyResultsItem(
    failedCount: Int,
    results: SearchResults,
    trimmed: String,
    navigator: Navigator,
) {
    // This is also true when there are zero groups and zero failures, so an empty group list shows
    // the failure text.
    val allFailed = failedCount == results.groups.size
    // Several groups can share one source, so this counts unique source ids. For example, groups
    // from sources a, a and b give three catalogs from two sources.
    val sourcesSearched = results.groups.map { it.entry.source.id }.distinct().size
    EmptyBlock(
        title =
            if (allFailed) "Could not search"
            else "No results for \"$trimmed\"",
        message =
            if (allFailed) {
                "Every source failed to answer. Check your connection and try again."
            } else {
                buildString {
                    // A count of one drops the plural "s". For example, one group from one source
                    // reads "Searched 1 catalog from 1 source."
                    append(
                        "Searched ${results.groups.size} catalog${if (results.groups.size == 1) "" else "s"} from $sourcesSearched source${if (sourcesSearched != 1) "s" else ""}. ",
                    )
                    // The suggestions are joined by single spaces after the count sentence, which
                    // already ends with a trailing space.
                    append(SearchRanking.suggestions(trimmed).joinToString(" "))
                }
            },
        action = { OpenSourcesButton(navigator) },
    )
}
