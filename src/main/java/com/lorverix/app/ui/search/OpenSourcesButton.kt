package com.lorverix.app.ui.search

import androidx.compose.runtime.Composable
import com.lorverix.app.ui.common.InkButton
import com.lorverix.app.ui.nav.Navigator
import com.lorverix.app.ui.nav.Tab

/** "Open sources" button that switches to the You tab. */
@Composable
internal fun OpenSourcesButton(navigator: Navigator) {
    // Sources are managed from the You tab, so this only switches tabs.
    InkButton(
        text = "Open sources",
        onClick = { navigator.goTab(Tab.You) },
    )
}
