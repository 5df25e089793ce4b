package com.lorverix.app.data.update

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.provider.Settings
import androidx.core.content.FileProvider
import androidx.core.content.pm.PackageInfoCompat
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Owner of the update flow: background and manual checks, download, and the
 * handoff to the system installer. UI observes [state].
 */
class UpdateController(
    private val app: Context,
    private val updater: Updater,
    private val scope: CoroutineScope,
    /** Whether automatic checks are enabled. */
    private val autoEnabled: suspend () -> Boolean,
    private val now: () -> Long = { System.currentTimeMillis() },
) {
    private val prefs: SharedPreferences =
        app.getSharedPreferences("lorverix_update", Context.MODE_PRIVATE)

    private val _state = MutableStateFlow<UpdateState>(UpdateState.Idle)
    val state: StateFlow<UpdateState> = _state.asStateFlow()

    private val updatesDir: File get() = File(app.cacheDir, "updates")
    private var job: Job? = null

    /** The running build's version code, or 0 if it can't be read. */
    val installedVersionCode: Long
        get() = try {
            PackageInfoCompat.getLongVersionCode(
                app.packageManager.getPackageInfo(app.packageName, 0)
            )
        } catch (_: Throwable) {
            0L
        }

    val installedVersionName: String
        get() = try {
            @Suppress("DEPRECATION")
            app.packageManager.getPackageInfo(app.packageName, 0).versionName
        } catch (_: Throwable) {
            null
        } ?: ""

    // region background check

    /** App start: sweep stale files, then maybe check. */
    fun checkOnStart() {
        scope.launch {
            // Deletes any APKs left from earlier runs. listFiles() returns null when the directory
            // doesn't exist yet, and delete errors are ignored.
            runCatching { updatesDir.listFiles()?.forEach { it.delete() } }
            val auto = autoEnabled()
            if (UpdatePolicy.shouldAutoCheck(auto, now(), prefs.getLong(KEY_LAST, 0L))) {
                check(manual = false)
            }
        }
    }

    /** "Check now" button — bypasses the throttle and the skip list. */
    fun checkNow() {
        // Repeated taps are ignored, because check() cancels the current job, and that could be a
        // download in progress.
        if (_state.value is UpdateState.Checking || _state.value is UpdateState.Downloading) return
        check(manual = true)
    }

    private fun check(manual: Boolean) {
        // Cancels any earlier check, so a slower earlier result can't replace this one.
        job?.cancel()
        _state.value = UpdateState.Checking
        job = scope.launch {
            try {
                val manifest = updater.fetchManifest()
                // Only written after a successful fetch, so a failed check leaves the last-check
                // time unchanged.
                prefs.edit().putLong(KEY_LAST, now()).apply()
                _state.value = when {
                    !UpdatePolicy.isNewer(installedVersionCode, manifest) ->
                        UpdateState.UpToDate
                    // The skip list applies only to background checks. A manual check still offers
                    // a skipped version.
                    !manual && manifest.versionCode == prefs.getLong(KEY_SKIPPED, 0L) ->
                        UpdateState.Idle // user chose to skip this release
                    else -> UpdateState.Available(manifest, prompt = true)
                }
            } catch (e: Exception) {
                // Rethrow so a cancelled job stays cancelled. Otherwise it would overwrite the
                // state set by whoever cancelled it, such as the Available state from
                // cancelDownload.
                if (e is CancellationException) throw e
                _state.value = if (manual) {
                    UpdateState.Failed(e.message ?: "Could not check for updates.")
                } else {
                    UpdateState.Idle // silent on background failure
                }
            }
        }
    }

    // endregion
    // region prompt UX

    /** Not now — hides the prompt. */
    fun dismissPrompt() {
        when (val s = _state.value) {
            is UpdateState.Available -> _state.value = s.copy(prompt = false)
            is UpdateState.Ready -> _state.value = UpdateState.Available(s.manifest, false)
            is UpdateState.Failed, UpdateState.UpToDate -> _state.value = UpdateState.Idle
            UpdateState.Idle, UpdateState.Checking, is UpdateState.Downloading -> Unit
        }
    }

    /** Skip this version — remembered so background checks stay quiet about it. */
    fun skipVersion() {
        val s = _state.value as? UpdateState.Available ?: return
        prefs.edit().putLong(KEY_SKIPPED, s.manifest.versionCode).apply()
        _state.value = UpdateState.Idle
    }

    // endregion
    // region download + install

    fun download() {
        val s = _state.value as? UpdateState.Available ?: return
        val m = s.manifest
        // Up-front free-space check: require roughly 2× the APK size, and fail
        // with a clear message instead of starting the download.
        val needed = if (m.sizeBytes > 0) m.sizeBytes * 2 else 0L
        // A size of zero or less means unknown, so the space check is skipped.
        if (needed > 0) {
            // If free space can't be read, the check passes instead of blocking the download.
            val free = runCatching { app.cacheDir.usableSpace }.getOrDefault(Long.MAX_VALUE)
            if (free < needed) {
                // Example: a 41,943,040-byte APK needs 83,886,080 bytes, shown as "80 MB needed".
                // The integer division truncates.
                _state.value = UpdateState.Failed(
                    "Not enough free storage to download this update " +
                        "(${needed / 1_048_576} MB needed)."
                )
                return
            }
        }

        _state.value = UpdateState.Downloading(m, 0f)
        job?.cancel()
        job = scope.launch {
            try {
                val file = updater.download(m, File(updatesDir, Updater.apkFileName(m))) { f ->
                    _state.value = UpdateState.Downloading(m, f)
                }
                _state.value = UpdateState.Ready(m, file)
                // If the install permission is missing, this opens settings, and
                // resumeInstallIfPending finishes the install later.
                install() // launch the handoff immediately
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                _state.value = UpdateState.Failed(e.message ?: "The update failed.")
            }
        }
    }

    /**
     * Launches handoff to the system installer. Returns false when the
     * "install unknown apps" permission must first be granted — the settings
     * screen opens, and the install resumes after [resumeInstallIfPending].
     */
    fun install(): Boolean {
        val s = _state.value as? UpdateState.Ready ?: return false
        val pm = app.packageManager
        if (!pm.canRequestPackageInstalls()) {
            // Set before settings opens, so the next resume knows an install is waiting. The flag
            // stays set even if the settings screen fails to open.
            awaitingInstallPermission = true
            runCatching {
                app.startActivity(
                    Intent(
                        Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:${app.packageName}"),
                    ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                )
            }
            return false
        }
        // The authority must match the app's declared FileProvider, and the file must lie inside
        // its configured paths.
        val uri = FileProvider.getUriForFile(
            app, "${app.packageName}.fileprovider", s.file
        )
        return try {
            app.startActivity(
                Intent(Intent.ACTION_VIEW)
                    .setDataAndType(uri, "application/vnd.android.package-archive")
                    .addFlags(
                        Intent.FLAG_ACTIVITY_NEW_TASK or
                            Intent.FLAG_GRANT_READ_URI_PERMISSION
                    )
            )
            true
        } catch (_: ActivityNotFoundException) {
            _state.value = UpdateState.Failed(
                "This device has no package installer to open the update with."
            )
            false
        }
    }

    // May be written from the download coroutine and read from the resume callback.
    @Volatile
    private var awaitingInstallPermission = false

    /** Call on resume: continues an install that was waiting on the permission. */
    fun resumeInstallIfPending() {
        if (!awaitingInstallPermission) return
        // The update was dismissed or cancelled in the meantime, so the pending install is
        // dropped.
        if (_state.value !is UpdateState.Ready) {
            awaitingInstallPermission = false
            return
        }
        // If permission is still denied, the flag stays set and the next resume checks again.
        if (app.packageManager.canRequestPackageInstalls()) {
            awaitingInstallPermission = false
            install()
        }
    }

    /** Cancel mid-download and go back to offering the update. */
    fun cancelDownload() {
        val s = _state.value
        if (s is UpdateState.Downloading) {
            job?.cancel()
            _state.value = UpdateState.Available(s.manifest, prompt = false)
        }
    }

    // endregion

    private companion object {
        const val KEY_LAST = "last_check_ms"
        const val KEY_SKIPPED = "skipped_version_code"
    }
}
