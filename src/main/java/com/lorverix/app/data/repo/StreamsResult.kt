package com.lorverix.app.data.repo

/** Streams grouped by source. */
data class StreamsResult(
    val groups: List<SourceStreams>,
    /** How many sources are still loading (0 when completed). */
    val pending: Int,
) {
    /**
     * isEmpty and allFailed both require this, so with 2 of 3 sources loaded and empty (pending
     * 1), isEmpty stays false until the last one finishes.
     */
    val done: Boolean get() = pending == 0

    /** Items of all successfully loaded sources, flattened. */
    val items: List<StreamItem>
        get() = groups.flatMap { (it.state as? SourceStreamsState.Loaded)?.items ?: emptyList() }

    /** Sources whose loading failed. */
    val failures: List<SourceStreams>
        get() = groups.filter { it.state is SourceStreamsState.Failed }

    /** All sources are done, and no resources can be fetched. */
    val isEmpty: Boolean get() = done && items.isEmpty()

    /** All sources are done and every one of them failed. */
    val allFailed: Boolean get() = done && groups.isNotEmpty() && groups.all { it.state is SourceStreamsState.Failed }

    /** Enabled (playable) items. */
    fun playable(): List<StreamItem> = items.filter { it.enabled }
}
