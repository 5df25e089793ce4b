package com.lorverix.app.data.repo

import com.lorverix.app.data.db.DismissedEntity
import com.lorverix.app.data.db.ProgressEntity
import com.lorverix.app.data.db.ProgressDao
import com.lorverix.app.data.settings.SettingsRepository
import com.lorverix.app.domain.Clock
import com.lorverix.app.domain.ProgressRules
import com.lorverix.app.domain.SystemClock
import com.lorverix.app.domain.model.PlaybackRef
import com.lorverix.app.domain.model.ProgressEntry
import com.lorverix.app.ui.player.ProgressReporter
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * Local watch-progress store.
 *  - `registerPlayback` / `ensureRegistered` — set the active playback ref keyed by
 *    `mediaId|episodeId`.
 *  - `report(mediaId, episodeId, positionMs, durationMs)` — resolves the registered ref and upserts
 *    via [ProgressRules.applyUpdate]; reports for an unregistered key are ignored.
 *  - `get` / `snapshot` / `observe*` — read access.
 */
class ProgressRepository(
    private val dao: ProgressDao,
    private val settings: SettingsRepository,
    private val clock: Clock = SystemClock,
) : ProgressReporter {

    /** Active playback refs keyed by `mediaId|episodeId`. */
    private val active = ConcurrentHashMap<String, PlaybackRef>()

    /** Stream hint picked for the active playback, keyed by `mediaId|episodeId`. */
    private val hints = ConcurrentHashMap<String, String>()

    /**
     * Invoked after a local change to `progress` (report, mark watched, clear) so a listener can
     * react, e.g. schedule a sync push. Nullable — no-op when nothing hooks it.
     */
    @Volatile var onLocalChange: (() -> Unit)? = null

    fun observeAll(): Flow<List<ProgressEntry>> =
        dao.observeAll().map { rows -> rows.map { it.toEntry() } }

    fun observeForTitle(type: String, titleId: String): Flow<List<ProgressEntry>> =
        dao.observeForTitle(type, titleId).map { rows -> rows.map { it.toEntry() } }

    /** Hidden-from-Continue markers as a snapshot map `(type,titleId) -> dismissedAtMs`. */
    fun observeDismissed(): Flow<Map<Pair<String, String>, Long>> =
        dao.observeDismissed().map { rows -> rows.associate { (it.type to it.titleId) to it.dismissedAt } }

    /** One-shot snapshot of all progress. */
    suspend fun snapshot(): List<ProgressEntry> = dao.getAll().map { it.toEntry() }

    /**
     * Register the active playback ref (+ the stream hint picked for it), replacing any earlier
     * registration for the same key. A ref with season `-1` is keyed without a video id.
     */
    fun registerPlayback(ref: PlaybackRef, streamHint: String? = null) {
        // Season -1 drops the video id from the key, so [report] finds this ref only when called
        // with an empty episodeId.
        val key = key(ref.titleId, if (ref.season == ProgressEntry.NO_EPISODE) null else ref.videoId)
        active[key] = ref
        // A registration without a hint drops any hint left by an earlier one for the key, so a
        // stale hint is never attached to new progress.
        if (streamHint != null) hints[key] = streamHint else hints.remove(key)
    }

    /**
     * Register the active ref only if nothing is registered for its key yet; the stream hint is
     * left untouched.
     */
    fun ensureRegistered(ref: PlaybackRef) {
        // The atomic putIfAbsent keeps an existing ref and its hint from [registerPlayback] in
        // place.
        active.putIfAbsent(key(ref.titleId, if (ref.season == ProgressEntry.NO_EPISODE) null else ref.videoId), ref)
    }

    /** Called by the player on position/status changes — in-app capture. */
    override suspend fun report(mediaId: String, episodeId: String?, positionMs: Long, durationMs: Long) {
        val key = key(mediaId, episodeId)
        // This check comes before the settings read, so reports for unknown keys touch neither
        // settings nor the database.
        val ref = active[key] ?: return // nothing registered → unknown mapping, ignore
        val app = settings.current()
        // With history off, nothing is written and [onLocalChange] does not fire.
        if (!app.saveWatchHistory) return
        // The row is found by type/title/season/episode from the ref, not by the report key, so
        // two keys whose refs share these fields update one row.
        val existing = dao.get(ref.type, ref.titleId, ref.season, ref.episode)?.toEntry()
        // The hint registered for this playback wins, and the stored hint is the fallback.
        val next = ProgressRules.applyUpdate(
            existing = existing,
            ref = ref,
            positionMs = positionMs,
            durationMs = durationMs,
            now = clock.nowMs(),
            threshold = app.completionThreshold,
            streamHint = hints[key] ?: existing?.streamHint,
        )
        dao.upsert(next.toEntity())
        onLocalChange?.invoke()
    }

    /**
     * Manual mark watched/unwatched for the ref's row: the position is reset to 0, the stored
     * duration and stream hint are kept, and [ProgressEntry.watched] is set to [watched].
     */
    suspend fun setWatched(ref: PlaybackRef, watched: Boolean) {
        // Without an existing row, duration becomes 0 and the stream hint null.
        val existing = dao.get(ref.type, ref.titleId, ref.season, ref.episode)?.toEntry()
        val updated = ProgressEntry(
            type = ref.type, titleId = ref.titleId, season = ref.season, episode = ref.episode,
            videoId = ref.videoId,
            positionMs = 0L,
            durationMs = existing?.durationMs ?: 0L,
            watched = watched, updatedAt = clock.nowMs(), streamHint = existing?.streamHint,
        )
        dao.upsert(updated.toEntity())
        onLocalChange?.invoke()
    }

    /**
     * "Clear progress": every `progress` row is reset (position 0, not watched, no stream hint,
     * updated now) and all `continue_dismissed` markers are removed.
     */
    suspend fun clearAll() {
        val now = clock.nowMs()
        // Rows are rewritten, not deleted, so stored durations survive.
        val cleared = dao.getAll().map {
            it.toEntry().copy(positionMs = 0L, watched = false, updatedAt = now, streamHint = null)
        }
        // The dismissed markers are deleted and the listener fires even when there is no progress.
        if (cleared.isNotEmpty()) dao.upsertAll(cleared.map { it.toEntity() })
        dao.deleteAllDismissed()
        onLocalChange?.invoke()
    }

    /** Hides the card from the Continue lane, key `(type, titleId)`. Progress stays. */
    suspend fun dismissContinue(type: String, titleId: String) {
        // Dismissing does not fire [onLocalChange].
        dao.upsertDismissed(
            DismissedEntity(
                type = type, titleId = titleId, dismissedAt = clock.nowMs(),
            ),
        )
    }

    /** Direct read of the progress row for a ref. */
    suspend fun get(ref: PlaybackRef): ProgressEntry? =
        dao.get(ref.type, ref.titleId, ref.season, ref.episode)?.toEntry()

    /**
     * Merge path from cloud sync: write the given rows into the local `progress` table as they are.
     * No [onLocalChange] — those rows came from the server.
     */
    suspend fun putFromSync(entries: List<ProgressEntry>) {
        if (entries.isNotEmpty()) dao.upsertAll(entries.map { it.toEntity() })
    }

    /**
     * A null episodeId and an empty one give the same key, e.g. `m1|`, so a season -1 ref only
     * matches a report whose episodeId is empty.
     */
    private fun key(mediaId: String, episodeId: String?): String = "$mediaId|${episodeId.orEmpty()}"
}

/**
 * Both mappers pass arguments by position, so reordering fields in either class silently swaps
 * values of the same type.
 */
fun ProgressEntity.toEntry(): ProgressEntry = ProgressEntry(
    type,
    titleId,
    season,
    episode,
    videoId,
    positionMs,
    durationMs,
    watched,
    updatedAt,
    streamHint,
)

fun ProgressEntry.toEntity(): ProgressEntity = ProgressEntity(
    type,
    titleId,
    season,
    episode,
    videoId,
    positionMs,
    durationMs,
    watched,
    updatedAt,
    streamHint,
)
