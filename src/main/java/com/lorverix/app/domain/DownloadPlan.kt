package com.lorverix.app.domain

/**
 * What [DownloadLogic.plan] decided to do: who should start now, who should give their space
 * back, and a refusal reason if it had to hold something back.
 */
data class DownloadPlan(
    val toStart: List<DownloadItem> = emptyList(),
    val toEvict: List<DownloadItem> = emptyList(),
    val refusedReason: String? = null,
) {
    /**
     * A refusal on its own still counts as a change.
     */
    val changes: Boolean get() = toStart.isNotEmpty() || toEvict.isNotEmpty() || refusedReason != null
}
