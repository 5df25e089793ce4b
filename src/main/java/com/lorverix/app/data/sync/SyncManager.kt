package com.lorverix.app.data.sync

import com.lorverix.app.data.account.AccountApi
import com.lorverix.app.data.account.ApiResult
import com.lorverix.app.data.account.RemoteState
import com.lorverix.app.data.account.SessionStore
import com.lorverix.app.data.repo.LibraryRepository
import com.lorverix.app.data.repo.ProgressRepository
import com.lorverix.app.data.repo.SourceRepository
import com.lorverix.app.data.settings.SettingsRepository
import com.lorverix.app.domain.Clock
import com.lorverix.app.domain.SystemClock
import com.lorverix.app.domain.model.LibraryItem
import com.lorverix.app.domain.sync.RemoteSource
import com.lorverix.app.domain.sync.RetryPolicy
import com.lorverix.app.domain.sync.SettingsSyncLogic
import com.lorverix.app.domain.sync.SyncLogic
import com.lorverix.app.domain.sync.SyncedSettings

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Library + progress + settings + sources sync against the service.
 * Debounced after local changes; a mutex prevents overlapping rounds.
 */
class SyncManager(
    private val api: AccountApi,
    private val session: SessionStore,
    private val library: LibraryRepository,
    private val progress: ProgressRepository,
    private val sources: SourceRepository,
    private val settings: SettingsRepository,
    private val scope: CoroutineScope,
    private val clock: Clock = SystemClock,
) {
    companion object {
        const val KIND_LIBRARY = "library"
        const val KIND_SOURCES = "sources"
        /**
         * These are the kinds whose bases are reset to empty on sign-in.
         */
        private val KINDS = listOf(KIND_LIBRARY, KIND_SOURCES)

        /** Cap on the number of sources pushed to the service. */
        private const val MAX_SOURCES = 100
    }

    private val mutex = Mutex()
    private var pending: Job? = null
    /**
     * These are read outside the mutex by syncSoon, which can be called from any caller.
     */
    @Volatile private var rerun = false
    @Volatile private var roundRunning = false

    /** Consecutive retryable failures, driving the retry backoff (reset on success). */
    private var failures = 0

    /** The last failed round's error, for the retry decision (null if it was a thrown exception). */
    private var lastErr: ApiResult.Err? = null
    private var lastWasException = false

    /**
     * The username is shown only when a session id exists.
     */
    private val _state = MutableStateFlow(
        AccountState(username = session.username.takeIf { session.sid != null }),
    )
    val state: StateFlow<AccountState> = _state.asStateFlow()

    init {
        // Repository writes trigger a debounced sync round.
        library.onLocalChange = { syncSoon(delayMs = 1500) }
        // Each new change cancels and restarts the delay, so a steady stream of progress writes
        // keeps deferring the round.
        progress.onLocalChange = { syncSoon(delayMs = 20_000) }
    }

    /** A synced-settings change just happened — flush it soon. */
    fun settingsChanged() = syncSoon(delayMs = 1500)

    /** Call once when signed in at startup. */
    fun start() {
        if (api.signedIn) syncSoon(delayMs = 1000)
    }

    /**
     * Only the username is trimmed. The password is sent as given.
     */
    suspend fun signIn(username: String, password: String, create: Boolean): Result<Unit> {
        val res = if (create) {
            api.signUp(username.trim(), password)
        } else {
            api.logIn(username.trim(), password)
        }
        return when (res) {
            is ApiResult.Err -> Result.failure(
                IllegalStateException(res.message + (res.retryAfterSec?.let { " (try again in ${it}s)" } ?: "")),
            )
            is ApiResult.Ok -> {
                // New account context: start sync from empty bases.
                for (k in KINDS) session.setBase(k, emptySet())
                _state.value = AccountState(username = res.value)
                // With first = true the stored bases are ignored, so both sides' entries are
                // treated as additions rather than removals.
                scope.launch { syncNow(first = true) }
                Result.success(Unit)
            }
        }
    }

    suspend fun signOut() {
        // This is cleared first so a round still in flight does not queue a follow-up after
        // sign-out.
        rerun = false
        pending?.cancel()
        api.logOut()
        _state.value = AccountState(username = null)
    }

    /** Debounced sync — coalesces a burst of calls into one round; no-op when signed out. */
    fun syncSoon(delayMs: Long = 2_000) {
        if (!api.signedIn) return
        // This avoids re-emitting an unchanged state on every call in a burst.
        if (!_state.value.pending) _state.value = _state.value.copy(pending = true)
        // While a round is in flight, no job is launched. The finally block in syncNow picks up
        // the flag.
        if (roundRunning) {
            rerun = true // a round is in flight; schedule another after it
            return
        }
        pending?.cancel()
        pending = scope.launch {
            kotlinx.coroutines.delay(delayMs)
            syncNow()
        }
    }

    /** Runs a sync round. Returns true on success; failure already sets status. */
    suspend fun syncNow(first: Boolean = false): Boolean = mutex.withLock {
        if (!api.signedIn) return@withLock false
        _state.value = _state.value.copy(status = SyncStatus.Syncing)
        roundRunning = true
        lastErr = null
        lastWasException = false
        var rescheduled = false
        val ok = try {
            round(first)
        } catch (e: CancellationException) {
            throw e  // never swallow cooperative coroutine cancellation (e.g. signOut) as a sync failure
        } catch (e: Exception) {
            // Network/IO failure: show the reason.
            lastWasException = true
            fail("Sync failed: ${e.message ?: "unknown error"}")
        } finally {
            // This must be cleared before the rerun check, or the syncSoon call below would only
            // set rerun again instead of launching a round.
            roundRunning = false
            if (rerun) {
                rerun = false
                syncSoon(delayMs = 1_000)
                rescheduled = true
            }
        }
        // On failure the status stays as fail/failErr set it, and pending stays true.
        if (ok) {
            // Keep the "pending another round" signal truthy across back-to-back rounds: the
            // rerun flag is cleared inside `finally`, so capture it while we still hold it.
            _state.value = AccountState(username = session.username, status = SyncStatus.Done(clock.nowMs()), pending = rescheduled)
        }
        // syncSoon only launches a job, so calling it while holding the lock does not re-enter it.
        // That round waits for the mutex.
        scheduleRetryIfNeeded(ok)
        ok
    }

    /** After a failed round, auto-retry with backoff — but only for retryable errors. */
    private fun scheduleRetryIfNeeded(ok: Boolean) {
        if (ok) {
            failures = 0 // a clean success resets the backoff streak
            return
        }
        if (!api.signedIn) {
            failures = 0
            return
        }
        // An HTTP error is judged by its status. A round that threw counts as retryable, and any
        // other failure does not.
        val retryable = lastErr?.let { RetryPolicy.isRetryable(it.http) } ?: lastWasException
        if (!retryable) {
            failures = 0 // retrying won't help; the status already tells the user why
            return
        }
        // The delay is computed before the increment, so the first retry uses a streak of 0.
        val delay = RetryPolicy.nextDelay(failures, lastErr?.retryAfterSec)
        failures++
        syncSoon(delayMs = delay)
    }

    private fun fail(message: String): Boolean {
        _state.value = _state.value.copy(status = SyncStatus.Failed(message))
        return false
    }

    private fun failErr(e: ApiResult.Err): Boolean {
        lastErr = e
        return if (e.unauthenticated) {
            session.clear()
            _state.value = AccountState(username = null, status = SyncStatus.Failed(
                "Your session ended. Sign in again to keep syncing."))
            false
        } else {
            fail(e.message)
        }
    }

    /**
     * Steps run in a fixed order and the first failure skips the rest. Progress comes after
     * library so that its type lookup sees items pulled in this round.
     */
    private suspend fun round(first: Boolean): Boolean {
        val res = api.getState()
        if (res is ApiResult.Err) return failErr(res)
        val remote = (res as ApiResult.Ok).value
        // One timestamp is used for the whole round's progress merge.
        val now = clock.nowMs()
        if (!syncLibrary(remote, first)) return false
        if (!syncSources(remote, first)) return false
        if (!syncProgress(remote, now)) return false
        if (!syncSettings(remote)) return false
        return true
    }

    /**
     * Settings round: items dirty locally (since the last successful round) are pushed; items with no
     * local change adopt the remote value. No base snapshot is needed — the dirty set *is* the record
     * of local intent. Pushes only the changed keys and skips the call when nothing changed.
     */
    private suspend fun syncSettings(remote: RemoteState): Boolean {
        val s = settings.current()
        // Only keys in SettingsSyncLogic.KEYS count as synced dirty keys.
        val dirty = s.syncDirtyKeys.filter { it in SettingsSyncLogic.KEYS }.toSet()
        val local = SyncedSettings(s.homeOrder, s.hiddenCatalogs, s.heroEnabled, s.accent, s.fontScale)
        val merged = SettingsSyncLogic.merge(local, remote.settings, dirty)

        // Starts true only when something is dirty. If the payload already equals remote, no call
        // is made and the dirty keys are still treated as pushed.
        var pushOk = dirty.isNotEmpty()
        var pushErr: ApiResult.Err? = null
        if (dirty.isNotEmpty()) {
            val payload = SettingsSyncLogic.payload(remote.settings, merged, dirty)
            if (payload != remote.settings) { // a push remote already holds is a no-op
                val put = api.putSettings(payload)
                if (put is ApiResult.Err) {
                    pushOk = false
                    pushErr = put
                }
            }
        }
        // Push succeeded → drop the pushed keys; anything edited mid-round stays dirty. When the push
        // did NOT happen (offline/error/auth), clear nothing — the local values stay marked dirty so they
        // are push-merged on the NEXT successful round rather than silently losing the edit to remote-wins.
        settings.update { cur ->
            val live = SyncedSettings(cur.homeOrder, cur.hiddenCatalogs, cur.heroEnabled, cur.accent, cur.fontScale)
            val settled = SettingsSyncLogic.settle(live, cur.syncDirtyKeys, local, merged, dirty, pushOk)
            val untouchedSync = cur.syncDirtyKeys - SettingsSyncLogic.KEYS // preserve non-synced keys
            val remainingSyncKeys = settled.dirty.filter { it in SettingsSyncLogic.KEYS }
            cur.copy(
                homeOrder = settled.settings.homeOrder,
                hiddenCatalogs = settled.settings.hiddenCatalogs,
                heroEnabled = settled.settings.hero,
                accent = settled.settings.accent,
                fontScale = settled.settings.fontScale,
                syncDirtyKeys = untouchedSync + remainingSyncKeys,
            )
        }
        // The merged settings are written locally before the push error is reported, so pulled
        // values survive a failed push.
        return if (pushErr != null) failErr(pushErr) else true
    }

    private suspend fun syncLibrary(remote: RemoteState, first: Boolean): Boolean {
        val localItems = library.snapshot()
        val local = localItems.map { it.id }.toSet()
        val remoteIds = remote.library.map { it.id }.toSet()
        val base = if (first) emptySet() else session.base(KIND_LIBRARY)
        val merge = SyncLogic.threeWay(local, remoteIds, base)

        // Pull: remote-added items enter locally.
        library.putFromSync(
            remote.library.filter { it.id in merge.addLocal }.map {
                // An addedAt that is missing or unparseable falls back to the current time.
                LibraryItem(it.type, it.id, it.name, it.poster, null, null, emptyList(),
                    SyncLogic.parseIsoMs(it.addedAt) ?: clock.nowMs())
            },
        )
        library.removeIdsFromSync(merge.removeLocal)

        // Push: local-added items go up; local removals go up.
        val push = localItems.filter { it.id in merge.addRemote }.mapNotNull { SyncLogic.toRemoteLibrary(it) }
        val removeRemote = merge.removeRemote.toList()
        if (push.isNotEmpty() || removeRemote.isNotEmpty()) {
            val post = api.postLibrary(push, removeRemote)
            if (post is ApiResult.Err) return failErr(post)
        }
        // Example: remote {a,b,c}, removeRemote {c}, pushed {d} gives base {a,b,d}. Items that
        // toRemoteLibrary maps to null stay out of the base.
        session.setBase(KIND_LIBRARY, (remoteIds - merge.removeRemote) + push.map { it.id })
        return true
    }

    private suspend fun syncSources(remote: RemoteState, first: Boolean): Boolean {
        val localSources = sources.getAll()
        val localUrls = localSources.map { it.manifestUrl }.toSet()
        val remoteByUrl = remote.sources.associateBy { it.url } // url -> remote entry
        val base = if (first) emptySet() else session.base(KIND_SOURCES)
        val merge = SyncLogic.threeWay(localUrls, remoteByUrl.keys, base)

        for (src in localSources) {
            if (src.manifestUrl in merge.removeLocal) sources.remove(src.id)
        }

        // Pull: install remote-added sources locally, preserving the enabled/disabled flag. Failed
        // installs are recorded so they do NOT enter this snapshot's base and their remote entry is kept.
        val failedInstalls = LinkedHashSet<String>()
        val allowHttp = settings.current().allowInsecureHttp
        for (url in merge.addLocal) {
            // If there is no remote flag, the source defaults to enabled.
            val enabled = remoteByUrl[url]?.enabled ?: true
            if (!installFromSync(url, allowHttp, enabled)) failedInstalls.add(url)
        }

        // Push the valid local sources plus the remote entries that failed to install here.
        val list = (
            sources.getAll()
                .filter { SyncLogic.validSourceUrl(it.manifestUrl) }
                .map { RemoteSource(it.manifestUrl, it.enabled) }
                + failedInstalls.mapNotNull { remoteByUrl[it] }
        )
            .distinctBy { it.url }
            .take(MAX_SOURCES)
        // This is a list comparison, so a change in order alone also triggers a put.
        if (list != remote.sources) {
            val put = api.putSources(list)
            if (put is ApiResult.Err) return failErr(put)
        }
        // The base records what local now reflects: failed installs stay out of it.
        session.setBase(KIND_SOURCES, list.map { it.url }.toSet() - failedInstalls)
        return true
    }

    /** Installs a source pulled from the service; returns false if it could not be installed. */
    private suspend fun installFromSync(url: String, allowHttp: Boolean, enabled: Boolean): Boolean {
        val preview = sources.preview(url, allowHttp).getOrNull() ?: return false
        // A source that needs extra confirmation or is a duplicate is never installed unattended.
        // It counts as a failed install, so its remote entry is kept and it stays out of the base.
        if (preview.requiresExtraConfirmation || preview.isDuplicate) return false
        val source = sources.install(preview).getOrNull() ?: return false
        // The source is installed first and then disabled, matching the remote flag.
        if (!enabled) sources.setEnabled(source.id, false)
        return true
    }

    /**
     * Bidirectional progress merge: merged entries are stored locally, the rest is pushed.
     */
    private suspend fun syncProgress(remote: RemoteState, now: Long): Boolean {
        val local = progress.snapshot()
        // Type source for pushes: library metadata first, falling back to the entry's own type.
        val typeById = HashMap<String, String>()
        library.snapshot().forEach { typeById[it.id] = it.type }
        // putIfAbsent lets the library type win over the entry's own type.
        local.forEach { typeById.putIfAbsent(it.titleId, it.type) }

        val merge = SyncLogic.mergeProgress(local, remote.progress, typeById::get, now)
        progress.putFromSync(merge.storeLocal)

        // Pushed in chunks of 200.
        for (chunk in merge.pushRemote.chunked(SyncLogic.PROGRESS_BATCH)) {
            // Example: 450 entries post as 200, 200 and 50. A failed chunk stops the loop, and
            // chunks already posted stay posted.
            val post = api.postProgress(chunk)
            if (post is ApiResult.Err) return failErr(post)
        }
        return true
    }
}
