package com.lorverix.app.data.repo

/** Result of a single test step. */
data class TestStep(
    val resource: String,
    val status: Status,
    val detail: String,
    val ms: Long,
) {
    /**
     * Each step records exactly one of these outcomes.
     */
    enum class Status { Pass, Fail, Skipped }
}
