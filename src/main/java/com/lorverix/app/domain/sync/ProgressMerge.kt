package com.lorverix.app.domain.sync

import com.lorverix.app.domain.model.ProgressEntry

/** Outcome of a progress merge: what the device should persist locally, what it should
 * push up, and how many entries were skipped. */
public data class ProgressMerge(
    val storeLocal: List<ProgressEntry>,
    val pushRemote: List<RemoteProgress>,
    val skipped: Int,
)
