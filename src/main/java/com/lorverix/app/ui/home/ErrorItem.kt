/*
 * Renders the scroll's failure message as a lazy list item, with nothing held but the view model.
 */
package com.lorverix.app.ui.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.lorverix.app.ui.common.ErrorNote

/** Error note for the scroll; retry refreshes it. */
internal class ErrorItem(private val vm: TodayViewModel) {
    @Composable
    operator fun LazyItemScope.invoke() {
        // vm::refresh is bound once, so every retry tap calls refresh on the view model passed in.
        ErrorNote(
            message =
                "None of your sources answered. Check your connection, then pull down or tap retry.",
            onRetry = vm::refresh,
        )
    }
}
