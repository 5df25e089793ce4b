package com.lorverix.app.data.repo

import com.lorverix.app.data.remote.AddonErrorKind
import com.lorverix.app.domain.model.MetaPreview

/** One rendered Home row's progressive state. */
sealed interface RowState {
    /** A fetch is in flight and no items are available yet. */
    data object Loading : RowState
    /** Items to render. */
    data class Loaded(val items: List<MetaPreview>) : RowState
    /** The fetch failed and no items could be shown for this catalog. */
    data class Failed(val message: String, val kind: AddonErrorKind? = null) : RowState
}
