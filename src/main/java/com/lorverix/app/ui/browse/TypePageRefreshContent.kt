package com.lorverix.app.ui.browse

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.lorverix.app.ui.common.ErrorNote

/** No source answered; retrying refreshes the page. */
@Composable
internal fun LazyItemScope.TypePageRefreshContent(vm: TypePageViewModel) =
  ErrorNote(
    message = "None of your sources answered. Check your connection and try again.",
    onRetry = remember(vm) { vm::refresh },
  )
