package com.lorverix.app.ui.player

/** Reports the playback position of a request. Carries (reporter, request, pos, dur). */
internal class DispatchReportLambda(
    private val reporter: ProgressReporter,
    private val request: PlaybackRequest,
    private val pos: Long,
    private val dur: Long,
) {
    /**
     * Only the request's mediaId and episodeId are sent, with pos and dur.
     */
    suspend operator fun invoke() { reporter.report(request.mediaId, request.episodeId, pos, dur) }
}
