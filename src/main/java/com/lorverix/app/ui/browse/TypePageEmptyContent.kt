/*
 * Shows an empty-catalog block, naming the selected genre when one is set.
 */
package com.lorverix.app.ui.browse

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.lorverix.app.ui.common.EmptyBlock

/** The catalogs came back with no titles at all. */
@Composable
internal fun LazyItemScope.TypePageEmptyContent(genre: State<String?>) {
  // With genre "Drama" the message ends "titles for Drama."; with null it ends "titles.".
  val genreValue = genre.value
  EmptyBlock(
    title = "Nothing to show",
    message = "These catalogs returned no titles${genreValue?.let { " for $it" }.orEmpty()}.",
  )
}
