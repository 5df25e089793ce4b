package com.lorverix.app.domain

/**
 * A title's watch status on the shelves, derived from watch progress by
 * [ShelfStatuses]. [All] is the unfiltered shelf.
 */
enum class ShelfStatus(val label: String) {
    /**
     * Only a filter value; ShelfStatuses.of never returns it.
     */
    All("All"),
    Watching("Watching"),
    Planned("Planned"),
    Completed("Completed"),
}
