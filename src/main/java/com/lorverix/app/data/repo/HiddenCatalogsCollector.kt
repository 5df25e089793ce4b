package com.lorverix.app.data.repo

import com.lorverix.app.data.settings.AppSettings
import kotlinx.coroutines.flow.FlowCollector

/** Forwards the hidden catalogs of each settings value to [downstream]. */
internal class HiddenCatalogsCollector(
    private val downstream: FlowCollector<Map<String, Boolean>>,
) : FlowCollector<AppSettings> {
    override suspend fun emit(value: AppSettings) {
        // Emits once per settings value, even when hiddenCatalogs is unchanged; nothing here drops
        // repeats.
        downstream.emit(value.hiddenCatalogs)
    }
}
