package com.lorverix.app.data.repo

import com.lorverix.app.data.settings.AppSettings
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Maps a flow of settings to the hidden catalogs they hold. */
internal class HiddenCatalogsFlow(
    private val upstream: Flow<AppSettings>,
) : Flow<Map<String, Boolean>> {
    override suspend fun collect(collector: FlowCollector<Map<String, Boolean>>) {
        // Each collect starts its own collection of upstream, so this flow is cold like its
        // source.
        upstream.collect(HiddenCatalogsCollector(collector))
    }
}
