/*
 * Lazy-list item that shows CenterLoading with "Checking release dates", the same message
 * ReleaseDatesLoadingItem shows.
 */
package com.lorverix.app.ui.calendar

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.lorverix.app.ui.common.CenterLoading

internal val ReleaseDatesLoadingItemLine86: @Composable LazyItemScope.() -> Unit = {
    CenterLoading(message = "Checking release dates")
}
