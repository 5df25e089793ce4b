package com.lorverix.app.domain

/**
 * The download queue logic: starting waiting downloads (only a couple at a time), pausing,
 * resuming and failing them, evicting finished downloads to respect a storage cap, and the
 * little summary sentence.
 *
 * Everything is a plain function of the current list. Times are passed in (in milliseconds)
 * so the same input always gives the same answer.
 */
object DownloadLogic {
    /** How many downloads may run at the same time. */
    const val MAX_CONCURRENT = 2

    /** How many are running right now. */
    fun runningCount(items: List<DownloadItem>): Int = items.count { it.isActive }

    /** Bytes taken by everything that is or was on disk (cancelled ones do not count). */
    fun totalBytes(items: List<DownloadItem>): Long =
        items.filter { it.state != DownloadState.Cancelled }
            .sumOf { it.sizeBytes ?: it.downloadedBytes }

    /** Plans one step: who should start, what should be removed, and why if it stops short. */
    fun plan(
        items: List<DownloadItem>,
        capBytes: Long? = null,
    ): DownloadPlan {
        // Ties on queuedAt fall back to key, so the same list always gives the same start and
        // eviction order.
        val ordered = items.sortedWith(compareBy(DownloadItem::queuedAt, DownloadItem::key))

        // Who to start: the oldest queued ones, keeping the running count at the limit.
        val toStart = mutableListOf<DownloadItem>()
        // This can be zero or negative when isActive already counts MAX_CONCURRENT or more items;
        // the loop then starts nothing.
        var room = MAX_CONCURRENT - runningCount(items)
        for (item in ordered) {
            if (room <= 0) break
            if (item.state == DownloadState.Queued) {
                toStart += item
                room--
            }
        }

        // With no cap, nothing is evicted and nothing is ever refused.
        if (capBytes == null) return DownloadPlan(toStart = toStart)

        // What to remove: the oldest finished downloads, until we are under the cap.
        val toEvict = mutableListOf<DownloadItem>()
        // Queued, paused and failed items count too, at their full size when known, so space is
        // reserved before they finish.
        var total = totalBytes(items)
        val finished = ordered.filter { it.state == DownloadState.Done }
        var fi = 0
        // Example: cap 100, total 150, finished sizes 30 then 40 oldest first: both are evicted,
        // leaving 80.
        while (total > capBytes && fi < finished.size) {
            val victim = finished[fi]
            toEvict += victim
            // Subtracts the same measure totalBytes added, so the running total stays consistent.
            total -= victim.sizeBytes ?: victim.downloadedBytes
            fi++
        }

        // The evictions are still returned alongside the refusal.
        if (total > capBytes) {
            // Even after clearing everything finished, it still will not fit.
            // Hold back the newest queued download.
            val newest = ordered.lastOrNull { it.state == DownloadState.Queued }
            // Without any queued item, an over-cap plan comes back with no reason. The held-back
            // item may not be in toStart at all, and then only the reason is added.
            if (newest != null) {
                return DownloadPlan(
                    toStart = toStart.filterNot { it.key == newest.key },
                    toEvict = toEvict,
                    refusedReason = "Not enough space even after clearing finished downloads.",
                )
            }
        }
        return DownloadPlan(toStart = toStart, toEvict = toEvict)
    }

    /** The same list with one download marked as finished and how big it is. */
    fun afterFinished(
        items: List<DownloadItem>,
        key: String,
        atMs: Long,
    ): List<DownloadItem> =
        items.map { item ->
            if (item.key == key) {
                // The size becomes the full size when known, so totals count a finished item at
                // its final size. Any state is overwritten, including Cancelled.
                item.copy(
                    state = DownloadState.Done,
                    downloadedBytes = item.sizeBytes ?: item.downloadedBytes,
                )
            } else {
                item
            }
        }

    /** Pauses one download if it is running. */
    fun pause(
        items: List<DownloadItem>,
        key: String,
    ): List<DownloadItem> =
        items.map { item ->
            if (item.key == key && item.state == DownloadState.Running) {
                // Other states and unknown keys leave the list unchanged.
                item.copy(state = DownloadState.Paused)
            } else {
                item
            }
        }

    /** Resuming puts a paused or failed download back in the queue. */
    fun resume(
        items: List<DownloadItem>,
        key: String,
        nowMs: Long,
    ): List<DownloadItem> =
        items.map { item ->
            if (item.key == key && (item.state == DownloadState.Paused || item.state == DownloadState.Failed)) {
                // A fresh queuedAt sends it to the back of the queue order.
                item.copy(state = DownloadState.Queued, queuedAt = nowMs, error = null)
            } else {
                item
            }
        }

    /** Marks one download as failed, keeping the reason. */
    fun failed(
        items: List<DownloadItem>,
        key: String,
        reason: String,
    ): List<DownloadItem> =
        items.map { item ->
            if (item.key == key) {
                // Applies in any state, even Done.
                item.copy(state = DownloadState.Failed, error = reason)
            } else {
                item
            }
        }

    /** A short line for the screen: "2 downloading · 1 queued · 5 finished". */
    fun summary(items: List<DownloadItem>): String {
        if (items.isEmpty()) return "No downloads"
        val finished = items.count { it.state == DownloadState.Done }
        val running = runningCount(items)
        val queued = items.count { it.state == DownloadState.Queued }
        val failed = items.count { it.state == DownloadState.Failed }
        val parts =
            buildList {
                if (running > 0) add("$running downloading")
                if (queued > 0) add("$queued queued")
                if (finished > 0) add("$finished finished")
                if (failed > 0) add("$failed failed")
                // Covers a non-empty list where none of the counts above is positive.
                if (isEmpty()) add("Nothing active")
            }
        return parts.joinToString(" · ")
    }
}
