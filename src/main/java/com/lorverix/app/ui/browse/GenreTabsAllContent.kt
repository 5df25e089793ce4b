package com.lorverix.app.ui.browse

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

/** The leading "All" tab, which clears the genre filter. */
@Composable
internal fun LazyItemScope.GenreTabsAllContent(selected: String?, onSelect: (String?) -> Unit) =
    GenreTab("All", selected == null, remember(onSelect) { { onSelect(null) } })
