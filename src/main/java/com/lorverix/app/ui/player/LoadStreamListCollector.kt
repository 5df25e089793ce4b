package com.lorverix.app.ui.player

import kotlinx.coroutines.flow.FlowCollector

/** Flow collector body for loadStreamList — writes each emitted StreamsSnapshot into the controller. */
internal class LoadStreamListCollector(private val controller: PlayerController) : FlowCollector<StreamsSnapshot> {
    /**
     * Each snapshot replaces the previous one, so the latest emission wins.
     */
    override suspend fun emit(value: StreamsSnapshot) { controller.streamList = value }
}
