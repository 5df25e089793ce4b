/*
 * Renders the empty state shown when no sources exist, with a button that uses the navigator to
 * add one.
 */
package com.lorverix.app.ui.browse

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.lorverix.app.ui.common.EmptyBlock
import com.lorverix.app.ui.nav.Navigator

@Composable
internal fun LazyItemScope.EmptySourcesItem(label: String, navigator: Navigator) {
    EmptyBlock(
        title = "No sources yet",
        message = "Add a source and its $label will appear here.",
        modifier = Modifier.fillParentMaxHeight(0.7f),
        action = { TypePageAddSourceButton(navigator) },
    )
}
