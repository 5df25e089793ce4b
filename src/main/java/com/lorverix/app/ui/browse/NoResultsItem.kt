/*
 * Shows the empty result block for a type page, worded for the selected genre when one is set and
 * for the type label otherwise.
 */
package com.lorverix.app.ui.browse

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.lorverix.app.ui.common.EmptyBlock
import com.lorverix.app.ui.common.InkButton

@Composable
internal fun LazyItemScope.NoResultsItem(
    label: String,
    genreState: State<String?>,
    vm: TypePageViewModel,
) {
    // Read once, so the title, the message and the action all use the same genre.
    val genre = genreState.value
    EmptyBlock(
        title = if (genre != null) "Nothing in $genre" else "No $label catalogs",
        message =
            if (genre != null) {
                "None of your sources list $label for this genre."
            } else {
                "Your sources have no $label catalogs to browse."
            },
        action =
            genre?.let {
                @Composable {
                    InkButton(
                        text = "Show all",
                        onClick = remember(vm) { { vm.selectGenre(null) } },
                    )
                }
            },
    )
}
