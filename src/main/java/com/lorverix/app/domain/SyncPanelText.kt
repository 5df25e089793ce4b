package com.lorverix.app.domain

/**
 * What the settings Sync panel tells the viewer.
 *
 * The problem flag only ever means the last sync *actually failed*; any changes still waiting to
 * upload are carried into the detail of every state.
 *
 * Pure: the clock is passed in.
 */
object SyncPanelText {

    /** Headline and the detail beneath it. [problem] marks an actual failure. */
    data class Lines(val headline: String, val detail: String, val problem: Boolean)

    fun lines(
        syncing: Boolean,
        failure: String?,
        lastSyncMs: Long?,
        nowMs: Long,
        pendingChanges: Boolean,
        dirtySettings: Int,
    ): Lines {
        // The work still waiting to upload.
        val carried = buildList {
            if (pendingChanges) add("Changes are waiting to upload.")
            // 1 gives "1 setting not yet uploaded." and 3 gives "3 settings …". Zero or negative
            // adds nothing.
            if (dirtySettings > 0) add("$dirtySettings setting${if (dirtySettings == 1) "" else "s"} not yet uploaded.")
        }.joinToString(" ")

        /**
         * Order matters: syncing outranks failure, so a retry after a failure shows "Syncing now"
         * without the problem flag.
         */
        return when {
            syncing -> Lines(
                headline = "Syncing now",
                detail = carried.ifBlank { "Checking your account for changes." },
                problem = false,
            )
            // Any non-null failure, even an empty one, counts as failed. Blank parts are dropped,
            // so no stray space appears.
            failure != null -> Lines(
                headline = "Last sync failed",
                // The failure first, then whatever is still outstanding.
                detail = listOf(failure, carried).filter { it.isNotBlank() }.joinToString(" "),
                problem = true,
            )
            lastSyncMs != null -> Lines(
                headline = "Synced ${RelativeTime.ago(lastSyncMs, nowMs)}",
                detail = carried.ifBlank { "Everything is up to date." },
                problem = false,
            )
            else -> Lines(
                headline = "Not synced yet this session",
                detail = carried.ifBlank { "Tap Sync now to check your account." },
                problem = false,
            )
        }
    }
}
