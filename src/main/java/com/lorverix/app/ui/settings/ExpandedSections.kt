package com.lorverix.app.ui.settings

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

// Tracks which settings sections are expanded and hands every change to persist.
class ExpandedSections(
    initial: Set<String>,
    private val persist: (Set<String>) -> Unit,
) {
    /**
     * Only toggle can change this, so every change reaches persist.
     */
    var open by mutableStateOf(initial)
        private set

    fun isOpen(id: String): Boolean = open.contains(id)

    fun toggle(id: String) {
        // A new set is assigned rather than mutated, so the state change is observed.
        open = if (open.contains(id)) open - id else open + id
        persist(open)
    }
}
