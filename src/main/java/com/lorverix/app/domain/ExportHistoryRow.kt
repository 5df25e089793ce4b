package com.lorverix.app.domain

import com.lorverix.app.domain.model.ProgressEntry

/**
 * A progress row for history export: a [ProgressEntry] paired with a resolved display [title].
 */
data class ExportHistoryRow(
    val entry: ProgressEntry,
    val title: String,
)
