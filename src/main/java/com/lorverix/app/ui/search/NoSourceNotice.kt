/*
 * Draws an empty-state block in a lazy list item, with a single button that switches to the You
 * tab through the Navigator it was given.
 */
package com.lorverix.app.ui.search

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.lorverix.app.ui.common.EmptyBlock
import com.lorverix.app.ui.common.InkButton
import com.lorverix.app.ui.nav.Navigator
import com.lorverix.app.ui.nav.Tab

/** Shown when no enabled source can search. */
internal class NoSourceNotice(private val navigator: Navigator) {
    @Composable
    fun LazyItemScope.Content() {
        EmptyBlock(
            title = "No source can search",
            message = "None of your enabled sources offers search. Add or enable one in You.",
        ) {
            // The button is the trailing content of EmptyBlock. Its label names the same tab the
            // message points to.
            InkButton("Open You", onClick = { navigator.goTab(Tab.You) })
        }
    }
}
