package com.lorverix.app.ui.search

import androidx.compose.ui.platform.SoftwareKeyboardController

/** Sets the query, records it as a recent search, then hides the keyboard. */
internal class SubmitQueryAction(
    private val vm: SearchViewModel,
    private val query: String,
    private val keyboard: SoftwareKeyboardController?,
) : () -> Unit {
    override fun invoke() {
        vm.setQuery(query)
        vm.commitRecent(query)
        // A null controller skips hiding, but the query is still set and recorded.
        keyboard?.hide()
    }
}
