package com.lorverix.app.ui.settings

import com.lorverix.app.data.repo.InstalledPlugin
import com.lorverix.app.domain.ViewingStats

/**
 * encodeOpen of an empty set gives an empty string, which decodeOpen reads back as all sections
 * collapsed, not as the defaults; only a null stored value falls back to DEFAULT_OPEN.
 */
object YouLogic {

    /** Stable section keys, in display order; also the collapsed-state vocabulary. */
    val SECTIONS = listOf(
        "account", "sources", "appearance", "layout", "playback",
        "content", "repos", "integrations", "data", "about",
    )
    /** Sections that start expanded (everything else is collapsed by default). */
    val DEFAULT_OPEN = setOf("account")

    /** "1 repo" / "2 repos"; [many] defaults to [one] with an "s" appended. */
    private fun plural(n: Int, one: String, many: String = one + "s"): String =
        "$n ${if (n != 1) many else one}"

    fun accountSummary(username: String?): String =
        if (username != null) "Signed in as $username" else "Not signed in"

    /**
     * A zero count wins over any enabled value. Callers that omit enabled get the plain "N added"
     * form.
     */
    fun sourcesSummary(count: Int, enabled: Int = count): String = when {
        count == 0 -> "None added"
        enabled == count -> "$count added"
        else -> "$count added, $enabled on"
    }

    /**
     * The empty check comes first, so a nonzero hidden count with no catalogs still reads "No
     * catalogs yet".
     */
    fun layoutSummary(total: Int, hidden: Int): String = when {
        total == 0 -> "No catalogs yet"
        hidden == 0 -> plural(total, "catalog")
        else -> "${plural(total, "catalog")}, $hidden hidden"
    }

    /**
     * With no repos, the plugin and enabled counts are not shown at all.
     */
    fun reposSummary(repos: Int, plugins: Int, enabled: Int): String = when {
        repos == 0 -> "None added"
        else -> "${plural(repos, "repo")}, ${plural(plugins, "plugin")}, $enabled enabled"
    }

    fun playbackSummary(streamChoice: String, seekSec: Int): String =
        "$streamChoice, $seekSec s seek"

    fun appearanceSummary(accent: String, textSize: String): String =
        "$accent accent, ${textSize.lowercase()} text"

    fun contentSummary(adultHidden: Boolean, perRow: Int): String =
        "${if (adultHidden) "Adult hidden" else "Adult shown"}, $perRow per row"

    fun integrationsSummary(hasKey: Boolean): String =
        if (hasKey) "Metadata key set" else "No key set"

    fun statsSummary(stats: ViewingStats): String =
        "${stats.duration()} watched · ${plural(stats.filmsFinished, "film")} and ${plural(stats.episodesFinished, "episode")} finished · " +
            "streak ${plural(stats.currentStreak, "day")} (best ${stats.bestStreak})"

    data class Group<T>(val source: String, val rows: List<T>)

    /** Group rows by source, preserving first-seen source order and the
     * within-source row order from [rows]. */
    fun <T> groupBySource(rows: List<T>, source: (T) -> String): List<Group<T>> {
        /**
         * LinkedHashMap keeps first-seen order: rows a(S1), b(S2), c(S1) give [S1:[a,c], S2:[b]].
         */
        val order = LinkedHashMap<String, ArrayList<T>>()
        for (r in rows) order.getOrPut(source(r)) { ArrayList() }.add(r)
        return order.map { Group(it.key, it.value) }
    }

    /**
     * Reorder within a source group: the signed delta to add to [key]'s
     * index in the FULL [allKeys] list, or null when it already sits at its
     * group's edge in [dir].
     */
    fun moveDeltaWithinGroup(allKeys: List<String>, groupKeys: List<String>, key: String, dir: Int): Int? {
        val idx = groupKeys.indexOf(key)
        // If key is missing from the group, idx is -1 and dir 1 would wrongly find index 0; the
        // idx check below rejects that.
        val neighbor = groupKeys.getOrNull(idx + dir) ?: return null
        val globalFrom = allKeys.indexOf(key)
        val globalTo = allKeys.indexOf(neighbor)
        if (idx < 0 || globalFrom < 0 || globalTo < 0) return null
        // For allKeys [a,x,b] and group [a,b], moving a by +1 gives 2 - 0 = 2, stepping over x.
        return globalTo - globalFrom
    }

    /** Filter plugins by a case-insensitive substring match on name, id, or
     * description; a blank query returns the list unchanged. */
    fun filterPlugins(plugins: List<InstalledPlugin>, query: String): List<InstalledPlugin> {
        val q = query.trim().lowercase()
        // A whitespace-only query also returns the list unchanged.
        if (q.isEmpty()) return plugins
        return plugins.filter { p ->
            p.info.name.lowercase().contains(q) ||
                p.info.id.lowercase().contains(q) ||
                p.info.description.lowercase().contains(q)
        }
    }

    /** Encode the open sections as a stable comma-joined key string (in
     * [SECTIONS] order). */
    fun encodeOpen(open: Set<String>): String =
        SECTIONS.filter { it in open }.joinToString(",")

    /** Decode the stored open-sections string back to a set; null falls back
     * to [default], and unknown keys are dropped. */
    fun decodeOpen(stored: String?, default: Set<String> = DEFAULT_OPEN): Set<String> =
        stored?.split(',')?.map { it.trim() }?.filter { it in SECTIONS }?.toSet() ?: default
}
