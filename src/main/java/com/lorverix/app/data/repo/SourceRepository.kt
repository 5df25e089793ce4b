/*
 * Keeps installed add-on sources and their per-catalog preferences in a Room database. Installing
 * takes two steps: preview fetches a manifest and collects warnings without writing, then install
 * writes inside a transaction, either appending a new row or refreshing the row carried in the
 * preview. Every install and manifest refresh ends in syncCatalogPrefs, which matches the stored
 * home/browse rows to the manifest's usable catalogs. Reordering rewrites every sortOrder densely
 * from zero. All reads go through toSource, which falls back to a minimal manifest when the stored
 * JSON cannot be decoded.
 */
package com.lorverix.app.data.repo

import androidx.room.RoomDatabase
import androidx.room.withTransaction

import com.lorverix.app.data.db.CatalogPrefEntity
import com.lorverix.app.data.db.SourceDao
import com.lorverix.app.data.db.SourceEntity
import com.lorverix.app.data.remote.AddonClient
import com.lorverix.app.data.remote.AddonErrorKind
import com.lorverix.app.data.remote.AddonFailure
import com.lorverix.app.data.remote.AddonUrls
import com.lorverix.app.data.remote.toUserMessage
import com.lorverix.app.domain.Clock
import com.lorverix.app.domain.SystemClock
import com.lorverix.app.domain.model.CatalogPref
import com.lorverix.app.domain.model.Manifest
import com.lorverix.app.domain.model.Source
import com.lorverix.app.domain.model.isAdult
import com.lorverix.app.domain.model.isHomeEligible
import com.lorverix.app.domain.model.stremioJson
import com.lorverix.app.domain.model.usableCatalogs

import java.util.concurrent.CancellationException

import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

/**
 * Add-ons 仓库：安装流水线 + 启停/排序/CRUD + 刷新 + catalog 索引重建。
 *
 * 预览-确认模型：[preview] 只访问 manifest URL 并返回 [InstallPreview]（含全部警告），
 * **不写库**；UI 展示后再调 [install] 落库。
 *
 * 存储：每安装一个源存一份完整 manifest JSON（[SourceEntity.manifestJson]）。
 */
class SourceRepository(
    private val db: RoomDatabase,
    private val dao: SourceDao,
    private val client: AddonClient,
    private val clock: Clock = SystemClock,
) : SourceProvider {

    /**
     * Re-emits whenever the DAO's observed table changes, turning each row into a domain Source.
     */
    override val sources: Flow<List<Source>> =
        dao.observeAll().map { list -> list.map { it.toSource() } }

    override val catalogPrefs: Flow<List<CatalogPref>> =
        dao.observePrefs().map { list ->
            list.map { CatalogPref(it.sourceId, it.type, it.catalogId, it.showOnHome, it.showInBrowse) }
        }

    suspend fun getAll(): List<Source> = dao.getAll().map { it.toSource() }

    suspend fun get(id: Long): Source? = dao.getById(id)?.toSource()

    /** 预览安装：规范化 URL → 拉取 manifest → 校验 → 收集警告；不写库。 */
    suspend fun preview(
        input: String,
        allowHttp: Boolean = true,
    ): Result<InstallPreview> {
        // A normalization failure is passed on unchanged as this call's failure.
        val manifestUrl = AddonUrls.normalizeManifestUrl(input).getOrElse { return Result.failure(it) }
        // Checked on the normalized URL, so the request is refused before any network fetch.
        if (!allowHttp && manifestUrl.startsWith("http://", ignoreCase = true)) {
            return Result.failure(
                AddonFailure(AddonErrorKind.InvalidUrl, "Plain HTTP sources are turned off in settings"),
            )
        }
        val fetched = client.fetchManifest(manifestUrl, true).getOrElse { return Result.failure(it) }
        val m = fetched.manifest
        val warnings = buildList {
            // Judges the URL that the fetch reports, which is the one that gets stored, rather
            // than the raw input.
            if (fetched.manifestUrl.startsWith("http://", ignoreCase = true)) {
                add(InstallWarning.InsecureHttp)
            }
            if (m.isAdult()) add(InstallWarning.Adult)
            if (m.behaviorHints.configurationRequired) add(InstallWarning.ConfigurationRequired)
            // A URL match takes precedence, and the manifest-id lookup runs only when none is
            // found, so a preview carries at most one duplicate warning.
            val byUrl = dao.getByUrl(fetched.manifestUrl)
            if (byUrl != null) {
                add(InstallWarning.DuplicateUrl(byUrl.toSource()))
            } else {
                dao.getByManifestId(m.id)?.let { add(InstallWarning.DuplicateManifestId(it.toSource())) }
            }
            // The count includes disabled sources; with 50 installed the preview warns with
            // TooManySources(50) but still succeeds.
            val count = dao.getAll().size
            if (count >= SOFT_CAP) add(InstallWarning.TooManySources(count))
        }
        return Result.success(
            InstallPreview(
                manifestUrl = fetched.manifestUrl,
                manifest = m,
                rawJson = fetched.rawJson,
                host = AddonUrls.host(fetched.manifestUrl),
                warnings = warnings,
            ),
        )
    }

    /**
     * 确认安装：需要额外确认的源必须传 [confirmRisky]，否则失败。
     * 不已存在则**追加到列表末尾**并同步 catalog 索引。
     * 已存在时取决于 [replace]：
     * - false → 失败（[AddonErrorKind.Unknown]）；
     * - true → 刷新现有源：更新 manifestUrl / manifestId / rawJson 并清除错误，保持 id 和启用状态不变，
     *   重新同步 catalog 索引（删除 manifest 里已移除的目录；仍存在的保留用户的首页/分类设置）。
     */
    suspend fun install(
        preview: InstallPreview,
        replace: Boolean = false,
        confirmRisky: Boolean = false,
    ): Result<Source> {
        // Refused before any database work when the preview needs extra confirmation and the
        // caller has not given it.
        if (preview.requiresExtraConfirmation && !confirmRisky) {
            return Result.failure(
                AddonFailure(AddonErrorKind.Unknown, "This source needs an explicit confirmation to install"),
            )
        }
        val existing = preview.existing
        val now = clock.nowMs()
        return try {
            Result.success(
                db.withTransaction {
                    if (existing != null) {
                        // Throwing inside withTransaction rolls the transaction back; the catch
                        // below turns the exception into a failed Result.
                        if (!replace) throw AddonFailure(AddonErrorKind.Unknown, "Already installed")
                        // copy keeps the id, enabled flag, sortOrder, installedAt and
                        // nameOverride. If the row has vanished, the !! throws, and that exception
                        // also ends up as a failure.
                        val refreshed = dao.getById(existing.id)!!.copy(
                            manifestUrl = preview.manifestUrl,
                            manifestId = preview.manifest.id,
                            manifestJson = preview.rawJson,
                            fetchedAt = now,
                            lastError = null,
                            lastErrorAt = null,
                        )
                        dao.update(refreshed)
                        syncCatalogPrefs(refreshed.id, preview.manifest)
                        refreshed.toSource()
                    } else {
                        // Read inside the same transaction as the insert, so a new source lands
                        // last; with orders 0..4 it gets 5.
                        val order = dao.maxOrder() + 1
                        val entity = SourceEntity(
                            manifestUrl = preview.manifestUrl,
                            manifestId = preview.manifest.id,
                            manifestJson = preview.rawJson,
                            fetchedAt = now,
                            enabled = true,
                            sortOrder = order,
                            installedAt = now,
                        )
                        val id = dao.insert(entity)
                        syncCatalogPrefs(id, preview.manifest)
                        // The entity was built before insert and has no generated id, so the id
                        // returned by insert is copied in.
                        entity.copy(id = id).toSource()
                    }
                },
            )
        } catch (e: CancellationException) {
            // Cancellation is rethrown so it keeps propagating and is not reported as an ordinary
            // install failure.
            throw e
        } catch (e: Throwable) {
            Result.failure(e)
        }
    }

    suspend fun setEnabled(id: Long, enabled: Boolean) = dao.setEnabled(id, enabled)

    /**
     * Blank or whitespace-only names are stored as null and clear the override.
     */
    suspend fun setNameOverride(id: Long, name: String?) =
        dao.setNameOverride(id, name?.takeIf(String::isNotBlank))

    /** 按传入顺序重写排序；未列出的源保持原有相对顺序排在后面。 */
    suspend fun reorder(orderedIds: List<Long>) {
        // Unknown ids are dropped and duplicates collapsed. Example: current [1,2,3,4] and ordered
        // [3,9,1,3] give [3,1] + rest [2,4], so the orders become 3→0, 1→1, 2→2, 4→3.
        db.withTransaction {
            val current = dao.getAll().map { it.id }
            val newOrder = orderedIds.filter { it in current }.distinct()
            val rest = current.filter { it !in orderedIds }
            (newOrder + rest).forEachIndexed { index, id -> dao.setOrder(id, index) }
        }
    }

    /**
     * Moves one id within the current order and delegates to reorder. With [1,2,3], move(3, 0)
     * gives [3,1,2]; a toIndex of 99 is clamped to the end; an unknown id changes nothing.
     */
    suspend fun move(id: Long, toIndex: Int) {
        val ids = dao.getAll().map { it.id }.toMutableList()
        if (ids.remove(id)) {
            ids.add(toIndex.coerceIn(0, ids.size), id)
            reorder(ids)
        }
    }

    suspend fun remove(id: Long) = dao.delete(id)

    suspend fun setCatalogHome(sourceId: Long, type: String, catalogId: String, show: Boolean) =
        updatePref(sourceId, type, catalogId) { it.copy(showOnHome = show) }

    suspend fun setCatalogBrowse(sourceId: Long, type: String, catalogId: String, show: Boolean) =
        updatePref(sourceId, type, catalogId) { it.copy(showInBrowse = show) }

    private suspend fun updatePref(
        sourceId: Long,
        type: String,
        catalogId: String,
        transform: (CatalogPrefEntity) -> CatalogPrefEntity,
    ) {
        // With no stored row, the transform starts from both flags true. Turning home off for an
        // unseen catalog therefore stores browse as true.
        val current = dao.getPrefs(sourceId).firstOrNull { it.type == type && it.catalogId == catalogId }
            ?: CatalogPrefEntity(sourceId, type, catalogId, showOnHome = true, showInBrowse = true)
        dao.upsertPref(transform(current))
    }

    /** 重新拉取 manifest：更新 rawJson/fetchedAt；失败只记录 lastError，不擦除旧 manifest。 */
    suspend fun refreshManifest(id: Long): Result<Source> {
        // Checked before the network call so that a missing source fails without fetching.
        val entity = dao.getById(id)
            ?: return Result.failure(AddonFailure(AddonErrorKind.Unknown, "Source not found"))
        val now = clock.nowMs()
        // Uses the stored URL as is. On failure only lastError and its time are written, so the
        // previous manifest stays usable.
        val fetched = client.fetchManifestFromUrl(entity.manifestUrl, true).getOrElse { error ->
            dao.setError(id, error.toUserMessage(), now)
            return Result.failure(error)
        }
        // The row is read again inside the transaction because it may have been deleted while the
        // fetch was running; the manifestUrl is left unchanged.
        return db.withTransaction {
            val current = dao.getById(id)
                ?: return@withTransaction Result.failure<Source>(
                    AddonFailure(AddonErrorKind.Unknown, "Source not found"),
                )
            val updated = current.copy(
                manifestId = fetched.manifest.id,
                manifestJson = fetched.rawJson,
                fetchedAt = now,
                lastError = null,
                lastErrorAt = null,
            )
            dao.update(updated)
            syncCatalogPrefs(id, fetched.manifest)
            Result.success(updated.toSource())
        }
    }

    /**
     * 只重拉超过 [maxAgeMs]（默认 12h）的源；并发度 ≤4。
     * 每源独立——单源拉取失败不影响其它；返回 id → 成功/失败（失败已写 lastError）。
     */
    suspend fun refreshStale(maxAgeMs: Long = 12 * 60 * 60 * 1000L): Map<Long, Result<Source>> {
        val now = clock.nowMs()
        // Uses the same now for every source and counts exactly maxAgeMs as stale. With the
        // 43,200,000 ms default, a source fetched 13 hours ago is refreshed.
        val stale = dao.getAll().filter { now - it.fetchedAt >= maxAgeMs }
        // Every stale source gets its own async, but only four refreshManifest calls run at once.
        // Fetch failures come back as Results, so they do not cancel the others.
        val semaphore = Semaphore(4)
        return coroutineScope {
            stale.map { entity ->
                async {
                    semaphore.withPermit {
                        entity.id to refreshManifest(entity.id)
                    }
                }
            }.awaitAll().toMap()
        }
    }

    /**
     * 把 catalog_pref 行对齐到 manifest（安装与刷新时调用）：
     * manifest 里已移除的目录删掉其设置；
     * 首次出现且**未曾被用户设置过**的新 catalog 按默认（前 3 个可上首页的 catalog 上首页、
     * 全部上分类）初始化——"未曾设置过"= 当前还没有对应的 pref 行，因此已存在的 pref
     * （无论 upsert 是用户发起的 updatePref 还是默认插入）都一律保留，刷新绝不会重置用户的首页/分类选择。
     */
    internal suspend fun syncCatalogPrefs(sourceId: Long, manifest: Manifest) {
        // Snapshot taken before any deletes; later checks use it to decide which catalogs are new.
        val existing = dao.getPrefs(sourceId)
        val usable = manifest.usableCatalogs
        val usableKeys = usable.map { it.type to it.id }.toSet()
        // manifest 里已移除的目录：删掉其设置。
        existing.filter { (it.type to it.catalogId) !in usableKeys }.forEach {
            dao.deletePref(sourceId, it.type, it.catalogId)
        }
        // Counts only kept rows that are already on home, so defaults fill up to the cap. With 2
        // such rows and new eligible catalogs A and B, A goes on home (count 3) and B does not.
        // With 3 or more, every new catalog starts off home.
        var homeCount = existing.count { (it.type to it.catalogId) in usableKeys && it.showOnHome }
        usable.forEach { catalog ->
            if (existing.any { it.type == catalog.type && it.catalogId == catalog.id }) return@forEach
            // 首次出现：按默认初始化。
            val onHome = catalog.isHomeEligible() && homeCount < DEFAULT_HOME_CATALOGS
            if (onHome) homeCount++
            dao.upsertPref(
                CatalogPrefEntity(
                    sourceId = sourceId,
                    type = catalog.type,
                    catalogId = catalog.id,
                    showOnHome = onHome,
                    showInBrowse = true,
                ),
            )
        }
    }

    /**
     * Both limits are advisory defaults: one caps only the default home placement, the other only
     * triggers a preview warning.
     */
    companion object {
        /** 默认上首页的目录数（前 N 个可上首页的 catalog）。 */
        const val DEFAULT_HOME_CATALOGS: Int = 3

        /** 源数量软上限：达到后安装只警告。 */
        const val SOFT_CAP: Int = 50
    }
}

/** Only the sources that are currently enabled. */
val SourceProvider.enabledSources: Flow<List<Source>>
    get() = sources.map { list -> list.filter { it.enabled } }

/** Like [runCatching], but lets coroutine cancellation propagate instead of capturing it. */
fun <T> runCatchingNonCancel(block: () -> T): Result<T> =
    try {
        // Any other throwable, including errors, becomes a failed Result.
        Result.success(block())
    } catch (e: CancellationException) {
        // Rethrowing keeps structured cancellation working for callers that wrap suspending work.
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
            // Decoded on each conversion, so every emission of sources parses each stored blob
            // again.
            stremioJson.decodeFromString<Manifest>(manifestJson)
        } catch (e: Exception) {
            // Catches Exception, so a corrupt blob still yields a listable Source built from the
            // stored manifest id and the URL's host.
            Manifest(id = manifestId, name = AddonUrls.host(manifestUrl))
        },
    enabled = enabled,
    order = sortOrder,
    installedAt = installedAt,
    fetchedAt = fetchedAt,
    lastError = lastError,
    lastErrorAt = lastErrorAt,
    nameOverride = nameOverride,
)
