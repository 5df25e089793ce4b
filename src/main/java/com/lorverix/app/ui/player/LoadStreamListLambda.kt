package com.lorverix.app.ui.player

/** Coroutine body of loadStreamList: collects the gateway's stream snapshots, ignoring failures. Carries (gateway, request, controller). */
internal class LoadStreamListLambda(
    private val gateway: PlaybackGateway,
    private val request: PlaybackRequest,
    private val controller: PlayerController,
) {
    suspend operator fun invoke() {
        // A failing flow only stops updates; the last collected snapshot stays in place.
        runCatching { gateway.streams(request).collect(LoadStreamListCollector(controller)) }
    }
}
