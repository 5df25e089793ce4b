/*
 * Lazy-list item that shows CenterLoading with the message "Checking release dates".
 */
package com.lorverix.app.ui.calendar

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.lorverix.app.ui.common.CenterLoading

internal val ReleaseDatesLoadingItem: @Composable LazyItemScope.() -> Unit = { CenterLoading(message = "Checking release dates") }
