/*
 * Shows an "Add a source" button that switches to the You tab, keeping one click lambda per
 * navigator.
 */
package com.lorverix.app.ui.browse

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.lorverix.app.ui.common.InkButton
import com.lorverix.app.ui.nav.Navigator
import com.lorverix.app.ui.nav.Tab

@Composable
internal fun TypePageAddSourceButton(navigator: Navigator) =
    InkButton("Add a source", remember(navigator) { { navigator.goTab(Tab.You) } })
