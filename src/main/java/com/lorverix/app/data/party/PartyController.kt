/*
 * Runs one watch-party session: it starts a room as host or joins one as guest through PartyApi,
 * and publishes every step as a PartyUiState on a StateFlow. Once a room is active, a poll loop
 * fetches the room repeatedly, with a delay based on how many polls have failed in a row. A host
 * also runs a push loop that sends its local playback. A guest passes the host's playback into the
 * callbacks supplied by bind, which run on the main dispatcher. After close, the controller
 * ignores all later calls and drops the results of requests still in flight.
 */
package com.lorverix.app.data.party

import com.lorverix.app.data.account.ApiResult
import com.lorverix.app.domain.Clock
import com.lorverix.app.domain.SystemClock
import com.lorverix.app.domain.party.PartyLocalPlayback
import com.lorverix.app.domain.party.PartyLogic
import com.lorverix.app.domain.party.PartyPlaybackState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class PartyController(
    private val api: PartyApi,
    private val scope: CoroutineScope,
    private val main: CoroutineDispatcher = Dispatchers.Main.immediate,
    private val clock: Clock = SystemClock,
) {
    /**
     * Most transitions replace the whole state, which clears any old error, notice or warning;
     * in-session changes use update with copy instead.
     */
    private val _state = MutableStateFlow(PartyUiState())
    val state: StateFlow<PartyUiState> = _state.asStateFlow()

    /**
     * Stays null until bind runs; until then readLocal returns null and no remote playback is
     * applied.
     */
    private var localPlayback: (() -> PartyLocalPlayback?)? = null
    private var applyRemote: ((PartyPlaybackState) -> Unit)? = null
    private var pollJob: Job? = null
    private var pushJob: Job? = null
    /**
     * Consecutive-failure counters that PartyLogic turns into backoff delays; a success resets
     * them, and so does stopLoops.
     */
    private var pollFailures = 0
    private var pushFailures = 0
    /**
     * Highest room revision already handled; evaluate uses it to decide whether a room state is
     * new.
     */
    private var lastRev = 0L
    /**
     * Zero means nothing has been pushed yet, and pushIfDue then skips its backoff gap check.
     */
    private var lastPushAt = 0L
    private var lastPushed: PartyLocalPlayback? = null
    /**
     * Set once by close and never cleared, so a closed controller cannot be reused.
     */
    private var closing = false

    fun bind(
        localPlayback: () -> PartyLocalPlayback?,
        applyRemote: (PartyPlaybackState) -> Unit,
    ) {
        this.localPlayback = localPlayback
        this.applyRemote = applyRemote
    }

    fun start(mediaId: String, episodeId: String?, positionMs: Long, playing: Boolean) {
        val current = _state.value
        // Returns without effect when the controller is closing or the current state reports
        // active or busy.
        if (closing || current.active || current.busy) return
        _state.value = PartyUiState(phase = PartyPhase.STARTING)
        scope.launch {
            val created = api.create(mediaId, episodeId, positionMs, playing)
            // close may have run while create was suspended; the result is then dropped and the
            // state stays as close left it.
            if (closing) return@launch
            when (created) {
                is ApiResult.Err ->
                    _state.value = PartyUiState(error = message(created))
                is ApiResult.Ok -> {
                    // The player is read again because playback may have moved during the request;
                    // the start arguments are used only if no reading is available.
                    val initial = readLocal()
                        ?: PartyLocalPlayback(positionMs, playing, mediaId, episodeId)
                    becomeHost(created.value, initial)
                }
            }
        }
    }

    fun join(rawCode: String) {
        val current = _state.value
        if (closing || current.active || current.busy) return
        // A null result means the input could not be turned into a code, so no request is made.
        val code = PartyLogic.codeFromInput(rawCode)
        if (code == null) {
            _state.value = PartyUiState(error = "Watch party codes are six letters, like ABCDEF.")
            return
        }
        _state.value = PartyUiState(phase = PartyPhase.JOINING)
        scope.launch {
            val room = api.join(code)
            if (closing) return@launch
            when (room) {
                is ApiResult.Err ->
                    _state.value = PartyUiState(error = message(room, joiningNotFound = true))
                is ApiResult.Ok -> becomeGuest(room.value)
            }
        }
    }

    fun leave() {
        val current = _state.value
        val code = current.code
        if (closing || !current.active || code == null) return
        // The loops are cancelled before the state is cleared, so no further poll or push uses
        // this code.
        stopLoops()
        _state.value = PartyUiState(
            notice = if (current.host) "You ended the watch party." else "You left the watch party.",
        )
        // The request result is ignored because the state has already moved to the notice.
        scope.launch {
            if (current.host) api.end(code) else api.leave(code)
        }
    }

    fun close() {
        if (closing) return
        closing = true
        val current = _state.value
        val code = current.code
        stopLoops()
        _state.value = PartyUiState()
        if (current.active && code != null) {
            scope.launch {
                if (current.host) api.end(code) else api.leave(code)
            }
        }
    }

    private fun becomeHost(room: PartyRoom, local: PartyLocalPlayback) {
        // The host counts the room's rev as already seen and its starting playback as already
        // pushed, so the first push waits until it is due and the playback has changed.
        lastRev = room.rev
        lastPushAt = clock.nowMs()
        lastPushed = local
        _state.value = PartyUiState(
            phase = PartyPhase.ACTIVE,
            code = room.code,
            host = true,
            members = room.members,
            rev = room.rev,
            hostName = room.state.hostName ?: api.username,
        )
        startLoops()
    }

    private fun becomeGuest(room: PartyRoom) {
        // One below the room's rev, so the first poll applies the host's current state on joining.
        lastRev = room.rev - 1
        // Push bookkeeping is cleared; a guest never pushes because startLoops starts the push
        // loop only for a host.
        lastPushAt = 0L
        lastPushed = null
        _state.value = PartyUiState(
            phase = PartyPhase.ACTIVE,
            code = room.code,
            host = false,
            members = room.members,
            rev = room.rev,
            hostName = room.state.hostName,
        )
        startLoops()
    }

    private fun startLoops() {
        // Any previous loops are cancelled first, so a restart never leaves two pollers running.
        stopLoops()
        pollJob = scope.launch {
            while (isActive) {
                delay(PartyLogic.pollDelayMs(pollFailures))
                // The loop exits once the state no longer holds a code.
                val code = _state.value.code ?: break
                when (val response = api.get(code)) {
                    is ApiResult.Err -> {
                        pollFailures += 1
                        handlePollError(response)
                    }
                    is ApiResult.Ok -> {
                        pollFailures = 0
                        handleRoom(response.value)
                    }
                }
            }
        }
        // Whether to push is decided once, from the host flag at the moment the loops start.
        if (_state.value.host) {
            pushJob = scope.launch {
                while (isActive) {
                    // The loop ticks at a fixed interval; pushIfDue decides whether anything is
                    // actually sent.
                    delay(PartyLogic.PUSH_TICK_MS)
                    pushIfDue()
                }
            }
        }
    }

    private fun stopLoops() {
        pollJob?.cancel()
        pollJob = null
        pollFailures = 0
        pushFailures = 0
        pushJob?.cancel()
        pushJob = null
    }

    private suspend fun handleRoom(room: PartyRoom) {
        val current = _state.value
        // Ignores a response that arrives after leaving, or one for a different room.
        if (!current.active || current.code != room.code) return
        val hostName = room.state.hostName ?: current.hostName
        // A host only mirrors members and rev, so its own player is never driven by the room.
        if (current.host) {
            lastRev = maxOf(lastRev, room.rev)
            // Using the maximum keeps a late, older response from moving rev backwards: with a
            // state rev of 7 and a response rev of 5, rev stays 7.
            _state.update {
                it.copy(
                    members = room.members,
                    rev = maxOf(it.rev, room.rev),
                    hostName = hostName,
                    warning = null,
                )
            }
            return
        }
        val playback = readLocal()
        // With no player reading, lastRev still advances (for example from 4 to 6), so the skipped
        // state is not treated as new later.
        if (playback == null) {
            lastRev = maxOf(lastRev, room.rev)
            _state.update {
                it.copy(members = room.members, rev = maxOf(it.rev, room.rev), hostName = hostName)
            }
            return
        }
        // On a title mismatch the rev is recorded and a warning is shown, but nothing is applied.
        if (!PartyLogic.sameTitle(room.state, playback)) {
            lastRev = maxOf(lastRev, room.rev)
            _state.update {
                it.copy(
                    members = room.members,
                    rev = maxOf(it.rev, room.rev),
                    hostName = hostName,
                    warning = "This watch party is watching a different title.",
                )
            }
            return
        }

        // evaluate weighs the rev against lastRev and the host state against the local position
        // and play flag, and returns the new lastRev plus an optional action.
        val plan = PartyLogic.evaluate(
            lastRev,
            room.rev,
            room.state,
            playback.positionMs,
            playback.playing,
        )
        lastRev = plan.lastRev
        _state.update {
            it.copy(members = room.members, rev = maxOf(it.rev, room.rev), hostName = hostName, warning = null)
        }
        val action = plan.apply ?: return
        val apply = applyRemote ?: return
        try {
            withContext(main) { apply(action) }
        } catch (cause: CancellationException) {
            throw cause
        } catch (_: Exception) {
            _state.update { it.copy(warning = "Could not apply the host's playback.") }
        }
    }

    private fun handlePollError(error: ApiResult.Err) {
        // These codes end the session: the loops stop and the state becomes a bare error. Any
        // other error keeps polling with a warning.
        if (error.code == "unauthenticated" || error.code == "forbidden" || error.code == "not_found") {
            stopLoops()
            _state.value = PartyUiState(error = message(error))
        } else {
            _state.update { it.copy(warning = "Connection lost. Retrying...") }
        }
    }

    private suspend fun pushIfDue() {
        val current = _state.value
        val code = current.code ?: return
        if (!current.active || !current.host) return

        val now = clock.nowMs()
        // There are two gates: shouldPush, and, after the first push, a backoff gap that grows
        // with pushFailures through pushDelayMs.
        if (!PartyLogic.shouldPush(now, lastPushAt)) return
        if (lastPushAt > 0L && now - lastPushAt < PartyLogic.pushDelayMs(pushFailures)) return

        val playback = readLocal() ?: return
        // Nothing is sent if pushWorthwhile finds the playback not worth sending compared with the
        // last successful push.
        if (!PartyLogic.pushWorthwhile(playback, lastPushed)) return

        // The time is stamped before the request, so a failed push also waits out the backoff
        // before the next try.
        lastPushAt = now
        when (val response = api.update(code, playback.positionMs, playback.playing)) {
            is ApiResult.Err -> when (response.code) {
                "unauthenticated", "forbidden", "not_found" -> {
                    stopLoops()
                    _state.value = PartyUiState(error = message(response))
                }
                else -> {
                    pushFailures += 1
                    _state.update { it.copy(warning = "Could not update the room. Retrying...") }
                }
            }
            is ApiResult.Ok -> {
                pushFailures = 0
                lastPushed = playback
                // The server's rev is folded into lastRev, so the host's own change does not count
                // as new on the next poll.
                lastRev = maxOf(lastRev, response.value.rev)
                _state.update { it.copy(rev = maxOf(it.rev, response.value.rev), warning = null) }
            }
        }
    }

    /**
     * Runs the player callback on the main dispatcher. Any exception except cancellation becomes
     * null, which callers treat as having no local playback.
     */
    private suspend fun readLocal(): PartyLocalPlayback? {
        val read = localPlayback ?: return null
        return try {
            withContext(main) { read() }
        } catch (cause: CancellationException) {
            throw cause
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Checks unauthenticated first, so it wins over any code. joiningNotFound separates a mistyped
     * code from a party that has ended, and other errors fall back to the server's own message.
     */
    private fun message(error: ApiResult.Err, joiningNotFound: Boolean = false): String =
        when {
            error.unauthenticated -> "Sign in on the You tab to use watch parties."
            error.code == "not_found" && joiningNotFound -> "No watch party with that code. Check it and try again."
            error.code == "not_found" -> "This watch party has ended."
            error.code == "forbidden" -> "Only the host can control this room."
            error.code == "rate_limited" -> "Too many requests. Wait a moment and try again."
            else -> error.message
        }
}
