/*
 * Ways to arrange streams: grouped by source or as one sorted list.
 */
package com.lorverix.app.data.settings

enum class StreamGrouping { BySource, FlatSorted }
