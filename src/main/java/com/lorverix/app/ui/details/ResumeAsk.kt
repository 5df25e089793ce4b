package com.lorverix.app.ui.details

import com.lorverix.app.data.repo.StreamItem

/** State of the prompt asking whether to resume a stream at a saved position. */
data class ResumeAsk(val item: StreamItem, val positionMs: Long)
