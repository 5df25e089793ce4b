/*
 * Adapts the navigator's back step into a plain no-argument callback.
 */
package com.lorverix.app.ui.browse

import com.lorverix.app.ui.nav.Navigator

internal class BrowseBackAction(
    private val navigator: Navigator,
) : () -> Unit {
    override fun invoke() = navigator.back()
}
