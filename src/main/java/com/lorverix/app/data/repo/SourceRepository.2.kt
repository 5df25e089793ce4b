package com.lorverix.app.data.repo

import com.lorverix.app.data.db.SourceEntity
import com.lorverix.app.data.remote.AddonUrls
import com.lorverix.app.domain.model.Manifest
import com.lorverix.app.domain.model.Source
import com.lorverix.app.domain.model.stremioJson
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/** Only the sources that are currently enabled. */
val SourceProvider.enabledSources: Flow<List<Source>>
    get() = sources.map { list -> list.filter { it.enabled } }

/** Like [runCatching], but lets coroutine cancellation propagate instead of capturing it. */
fun <T> runCatchingNonCancel(block: () -> T): Result<T> =
    try {
        Result.success(block())
    } catch (e: CancellationException) {
        // Coroutine cancellation must not be turned into a failure. On the JVM kotlinx's
        // CancellationException is this type, so it is rethrown to cancel the caller.
        throw e
    } catch (e: Throwable) {
        Result.failure(e)
    }

/**
 * Maps a stored row to the domain model. A manifest blob that refuses to decode
 * degrades to a minimal manifest (id and host name) rather than throwing.
 */
fun SourceEntity.toSource(): Source = Source(
    id = id,
    manifestUrl = manifestUrl,
    manifest =
        try {
            stremioJson.decodeFromString<Manifest>(manifestJson)
        } catch (e: Exception) {
            // A corrupt blob keeps the row usable. The id comes from the stored manifestId column,
            // and the name from the URL host.
            Manifest(id = manifestId, name = AddonUrls.host(manifestUrl))
        },
    enabled = enabled,
    sortOrder = sortOrder,
    installedAt = installedAt,
    fetchedAt = fetchedAt,
    lastError = lastError,
    lastErrorAt = lastErrorAt,
    nameOverride = nameOverride,
)
