package com.lorverix.app.domain

import com.lorverix.app.domain.model.ProgressEntry
import java.util.TimeZone

/**
 * Pure derivation of [ViewingStats] from playback progress.
 *
 * "Watched" time counts positionMs even when not finished, finished time counts the full
 * runtime, and days are local-calendar days derived from each entry's last update.
 */
object ViewingStatsLogic {

    /** Local calendar day index for an epoch-millis instant. */
    fun epochDay(epochMs: Long, tz: TimeZone): Long =
        Math.floorDiv(epochMs + tz.getOffset(epochMs).toLong(), 86_400_000L)

    /** An entry counts as activity once it has a playback position or is marked watched. */
    fun isActivity(e: ProgressEntry) = e.positionMs > 0 || e.watched

    fun compute(
        progress: List<ProgressEntry>,
        nowMs: Long,
        tz: TimeZone = TimeZone.getDefault(),
    ): ViewingStats {
        var watchedMs = 0L
        var episodes = 0
        var films = 0
        val days = HashSet<Long>()

        for (e in progress) {
            val ts = e.updatedAt
            // Entries without a positive update time can't be placed on a day, so they add
            // nothing, not even watched time.
            if (ts <= 0L) continue
            if (!isActivity(e)) continue
            // Finished entries count the full runtime instead of the position. Negative values are
            // clamped so they never lower the total.
            watchedMs += (if (e.watched) e.durationMs else e.positionMs).coerceAtLeast(0L)
            if (e.watched) {
                // A finished entry that is neither an episode nor a "movie" adds time but no
                // count.
                if (e.isEpisode) episodes++
                else if (e.type.equals("movie", ignoreCase = true)) films++
            }
            // Days are kept in a set, so several plays on one day count once.
            days += epochDay(ts, tz)
        }

        // Current streak: consecutive days ending today, or yesterday if nothing watched today
        // (so an in-progress day doesn't zero the streak).
        val today = epochDay(nowMs, tz)
        // If neither today nor yesterday has activity, the streak stays 0.
        var cursor = if (today in days) today else today - 1
        var current = 0
        while (cursor in days) {
            current++
            cursor--
        }

        // Best streak: longest run of consecutive days.
        var best = 0
        var run = 0
        var prev: Long? = null
        for (d in days.sorted()) {
            // Days 10, 11, 13, 14, 15 give runs 1, 2, 1, 2, 3, so best is 3.
            run = if (prev != null && d == prev + 1) run + 1 else 1
            if (run > best) best = run
            prev = d
        }

        return ViewingStats(
            watchedMs = watchedMs,
            episodesFinished = episodes,
            filmsFinished = films,
            currentStreak = current,
            bestStreak = best,
        )
    }
}
