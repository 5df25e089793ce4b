package com.lorverix.app.domain.party

import kotlin.math.abs

/**
 * Watch-party sync decisions, kept free of Android and of the network so they can be
 * tested directly.
 */
object PartyLogic {

    const val CODE_LENGTH = 6

    /** How far apart two positions can be before a viewer counts as out of sync (ms). */
    const val DRIFT_MS = 2_000L

    /** Baseline interval between polls (ms). */
    const val POLL_MS = 2_000L

    /** Ceiling for poll backoff (ms). */
    const val MAX_POLL_MS = 15_000L

    /** Minimum spacing between position pushes (ms). */
    const val WRITE_INTERVAL_MS = 2_000L

    const val PUSH_TICK_MS = 500L

    /** Smallest position change worth pushing (ms). */
    const val MIN_PUSH_DELTA_MS = 1_000L

    /**
     * Delay before the next poll, growing as polls keep failing.
     *
     * Capped so a long outage is still noticed within a sane time.
     */
    fun pollDelayMs(
        failures: Int,
        baseMs: Long = POLL_MS,
        maxMs: Long = MAX_POLL_MS,
    ): Long {
        if (failures <= 0) return baseMs
        // 1x -> 2x -> 4x -> 8x, then clamp. Shift count bounded so the value stays finite.
        val factor = 1L shl (failures - 1).coerceIn(0, 8)
        // For example, with the 2,000 ms base, three failures give 4x (8,000 ms) and four give
        // 16,000 ms, which is clamped to 15,000.
        return (baseMs * factor).coerceAtMost(maxMs)
    }

    /**
     * Normalise and validate a user-entered code, or null.
     *
     * Ignores case, whitespace and hyphens (`ab3k-9q`). Rejects wrong length and
     * anything outside A-Z.
     */
    fun normalizeCode(raw: String): String? {
        // Separators are stripped before the length check, so "abc-def" counts as six characters;
        // uppercasing first lets lowercase input pass the A-Z test.
        val cleaned = raw.filterNot { it.isWhitespace() || it == '-' }.uppercase()
        if (cleaned.length != CODE_LENGTH) return null
        return if (cleaned.all { it in 'A'..'Z' }) cleaned else null
    }

    /**
     * Pull a party code out of whatever the user pasted: a bare code or a link
     * containing `party=`. Null when nothing that looks like a code is there.
     */
    fun codeFromInput(raw: String): String? {
        val text = raw.trim()
        val marker = "party="
        // The marker match ignores case, so "PARTY=" is found as well.
        val idx = text.indexOf(marker, ignoreCase = true)
        val candidate = if (idx >= 0) {
            // Take what follows the marker and cut it off at the first non-alphanumeric character.
            text.substring(idx + marker.length).takeWhile { it.isLetterOrDigit() }
        } else {
            text
        }
        return normalizeCode(candidate)
    }

    const val LINK_BASE = "https://www.watchparty.example/watch/?party="

    /** Share link for [code], or null if the code is invalid. */
    fun shareLink(code: String?): String? {
        // A null code becomes empty, fails the length check and yields null.
        val normalised = normalizeCode(code.orEmpty()) ?: return null
        return LINK_BASE + normalised
    }

    /** Same title, so their positions are comparable. Different title -> not comparable. */
    fun sameTitle(state: PartyPlaybackState, local: PartyLocalPlayback): Boolean {
        // A null local mediaId counts as the same title, so the host position is still compared
        // against ours.
        val mine = local.mediaId ?: return true // we have no local identity to conflict
        return state.mediaId == mine && state.episodeId == local.episodeId
    }

    /**
     * Decide whether to apply the host's state to local playback.
     *
     * @param lastRev  the `rev` we last acted on — a response that is not newer is
     *   ignored.
     * @param responseRev the `rev` the server reported now.
     */
    fun evaluate(
        lastRev: Long,
        responseRev: Long,
        state: PartyPlaybackState,
        localPositionMs: Long,
        localPlaying: Boolean,
    ): PartyDecision {
        // Nothing new: keep the cursor and do nothing.
        if (responseRev <= lastRev) return PartyDecision(lastRev, null)

        // For example, host at 10,000 and local at 12,500 is a 2,500 ms drift, so we seek; exactly
        // 2,000 is not enough.
        val drift = abs(state.positionMs - localPositionMs)
        val needsSeek = drift > DRIFT_MS
        val needsToggle = state.playing != localPlaying

        // The whole host state is returned even when only play/pause differs, so the caller
        // applies position and play state together.
        val action = if (needsSeek || needsToggle) state else null
        // The cursor advances even when no action is taken, so the same rev is not evaluated
        // again.
        return PartyDecision(responseRev, action)
    }

    /**
     * Time to wait before the next push attempt, growing as pushes keep failing.
     *
     * Mirrors [pollDelayMs], with a smaller shift bound and [maxMs] defaulting to
     * [MAX_PUSH_MS].
     */
    fun pushDelayMs(
        failures: Int,
        baseMs: Long = POLL_MS,
        maxMs: Long = MAX_PUSH_MS,
    ): Long {
        if (failures <= 0) return baseMs
        // 1x -> 2x -> 4x -> 8x -> 16x (capped at the ceiling).
        val factor = 1L shl (failures - 1).coerceIn(0, 4)
        // For example, with the 2,000 ms base, five failures give 16x (32,000 ms), which is
        // clamped to MAX_PUSH_MS (30,000).
        return (baseMs * factor).coerceAtMost(maxMs)
    }

    /** Ceiling for push backoff (ms). */
    const val MAX_PUSH_MS = 30_000L

    /**
     * Has enough time passed since the last push to push again?
     *
     * True on the first push, when the clock went backwards, or once
     * [WRITE_INTERVAL_MS] has elapsed.
     */
    fun shouldPush(nowMs: Long, lastPushAtMs: Long): Boolean =
        lastPushAtMs <= 0L || nowMs < lastPushAtMs || nowMs - lastPushAtMs >= WRITE_INTERVAL_MS

    /**
     * Is there anything NEW worth pushing?
     *
     * [shouldPush] answers "is it time"; this answers "is it news". A position that
     * hasn't moved and a play state that hasn't flipped is the same playback.
     */
    fun pushWorthwhile(local: PartyLocalPlayback, lastPushed: PartyLocalPlayback?): Boolean {
        // Never pushed: this IS the news.
        if (lastPushed == null) return true

        // Play/pause always propagates.
        if (local.playing != lastPushed.playing) return true

        // Otherwise news means position has moved at least a threshold's worth.
        return abs(local.positionMs - lastPushed.positionMs) >= MIN_PUSH_DELTA_MS
    }
}
