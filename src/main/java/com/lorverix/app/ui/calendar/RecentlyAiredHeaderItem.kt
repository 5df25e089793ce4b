/*
 * Lazy-list item that renders the "Recently aired" section header through the shared
 * SectionHeader.
 */
package com.lorverix.app.ui.calendar

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.lorverix.app.ui.common.SectionHeader

internal val RecentlyAiredHeaderItem: @Composable LazyItemScope.() -> Unit = { SectionHeader("Recently aired") }
