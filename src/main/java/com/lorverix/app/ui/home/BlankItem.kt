package com.lorverix.app.ui.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.lorverix.app.ui.common.EmptyBlock
import com.lorverix.app.ui.common.InkButton
import com.lorverix.app.ui.nav.Navigator
import com.lorverix.app.ui.nav.Tab

/** Empty state for the scroll, with a button that leads to the You tab to add a source. */
internal class BlankItem(private val navigator: Navigator) {
    /**
     * Must run inside a lazy list item, because fillParentMaxHeight needs LazyItemScope.
     */
    @Composable
    operator fun LazyItemScope.invoke() {
        // Takes 80% of the list's viewport height, so the empty message sits well down the screen
        // instead of at the top.
        EmptyBlock(
            title = "Your scroll is blank",
            message = "Lorverix shows what your own sources provide. Add a source with its manifest link and your catalogs will appear here.",
            action = { InkButton("Add a source", onClick = { navigator.goTab(Tab.You) }) },
            modifier = Modifier.fillParentMaxHeight(0.8f),
        )
    }
}
