/*
 * Shows genre tabs built from the given states and sends each tab choice to the view model's genre
 * selection.
 */
package com.lorverix.app.ui.browse

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

@Composable
internal fun LazyItemScope.GenreTabsItem(
    model: TypePageViewModel,
    genresState: State<List<String>>,
    genreState: State<String?>,
) {
    val genresValue = genresState.value
    GenreTabs(
        genres = genresValue,
        selected = genreState.value,
        onSelect = remember(model) { model::selectGenre },
    )
}
