/*
 * Lists plugin failures as string pairs in one block, with a retry that calls the view model's
 * retryFailedPlugins, remembered per view model.
 */
package com.lorverix.app.ui.details

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

internal class PluginFailuresItem(
    private val pluginFails: List<Pair<String, String>>,
    private val vm: DetailsViewModel,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        PluginFailuresBlock(
            failures = pluginFails,
            onRetry = remember(vm) { vm::retryFailedPlugins },
        )
    }
}
