package com.lorverix.app.data.repo

import com.lorverix.app.data.db.PluginDao
import com.lorverix.app.data.db.PluginEntity
import com.lorverix.app.data.db.PluginRepoEntity
import com.lorverix.app.domain.Clock
import com.lorverix.app.domain.SystemClock
import com.lorverix.app.domain.plugins.PluginInfo
import com.lorverix.app.domain.plugins.PluginManifestParser
import com.lorverix.app.domain.plugins.PluginRepoManifest
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine

/**
 * Manages added plugin repositories: downloading and parsing manifests, tracking consent, and
 * enabling or disabling individual plugins.
 *
 * Nothing is auto-enabled. A repository must be explicitly consented to via [recordConsent]; only
 * after consent can [setEnabled] activate a plugin.
 */
class PluginRepository(
    private val dao: PluginDao,
    private val fetch: suspend (url: String) -> Result<String>,
    private val clock: Clock = SystemClock,
) {
    /** All repositories, with their plugins, in one reactive stream. */
    val repos: Flow<List<PluginRepo>> =
        combine(dao.observeRepos(), dao.observePlugins()) { repos, plugins ->
            repos.map { repo ->
                PluginRepo(
                    id = repo.id,
                    manifestUrl = repo.manifestUrl,
                    name = repo.name,
                    version = repo.version,
                    description = repo.description,
                    author = repo.author,
                    fetchedAt = repo.fetchedAt,
                    consentedAt = repo.consentedAt,
                    lastError = repo.lastError,
                    plugins = plugins
                        .filter { it.repoId == repo.id }
                        .map { it.toPlugin() },
                )
            }
        }

    private suspend fun load(url: String): Result<PluginRepoManifest> {
        val cleanUrl = url.trim().let { if (it.startsWith("http://") || it.startsWith("https://")) it else "https://$it" }
        // The limit counts the added scheme, so a bare host of 2041 characters becomes 2049 and is
        // rejected.
        if (cleanUrl.length > 2048)
            return Result.failure(IllegalArgumentException("That link is too long."))
        val body = fetch(cleanUrl).getOrElse { return Result.failure(it) }
        // runCatching also catches exceptions thrown directly by parse, not only a failed Result.
        return runCatching { PluginManifestParser.parse(cleanUrl, body).getOrThrow() }
    }

    /** Fetches the manifest at [url], validates it, and adds the repository with all plugins disabled. */
    suspend fun add(url: String): Result<Long> {
        // This applies the same normalization as load, so the duplicate check and the stored
        // manifestUrl use the exact URL that is fetched. Normalizing again in load changes nothing
        // once a scheme is present.
        val cleanUrl = url.trim().let { if (it.startsWith("http://") || it.startsWith("https://")) it else "https://$it" }
        if (dao.getRepoByUrl(cleanUrl) != null)
            return Result.failure(IllegalStateException("This repository is already added."))
        val manifest = load(cleanUrl).getOrElse { return Result.failure(it) }
        val repoId = dao.insertRepo(
            PluginRepoEntity(
                manifestUrl = cleanUrl,
                repoId = manifest.id,
                name = manifest.name,
                version = manifest.version,
                description = manifest.description,
                author = manifest.author,
                fetchedAt = clock.nowMs(),
                consentedAt = null,
                lastError = null,
            ),
        )
        // Every plugin starts disabled, and consentedAt is null, so setEnabled refuses until
        // recordConsent.
        manifest.plugins.forEach { plugin ->
            dao.upsertPlugin(plugin.toEntity(repoId, enabled = false))
        }
        return Result.success(repoId)
    }

    /**
     * Re-fetches and updates [id] in place.
     *
     * Preserves each existing plugin's enabled flag, but disables a plugin whose declared
     * permissions changed, so the user has to enable it again.
     */
    suspend fun refresh(id: Long): Result<Unit> {
        val existingRepo = dao.getRepo(id)
            ?: return Result.failure(IllegalStateException("Repository not found."))
        val manifest = load(existingRepo.manifestUrl).getOrElse {
            // On a fetch or parse failure, only the error is recorded. The previous manifest data
            // and plugin rows, including their enabled flags, stay as they were.
            dao.setRepoError(id, it.message)
            return Result.failure(it)
        }
        val existingPlugins = dao.getPlugins(id).associateBy { it.pluginId }

        // Read again after the fetch, so consent given meanwhile is not written back.
        val currentRepo = dao.getRepo(id)
            ?: return Result.failure(IllegalStateException("Repository not found."))
        dao.updateRepo(
            currentRepo.copy(
                repoId = manifest.id,
                name = manifest.name,
                version = manifest.version,
                description = manifest.description,
                author = manifest.author,
                fetchedAt = clock.nowMs(),
                lastError = null,
            ),
        )

        val keep = manifest.plugins.map { it.id }.toSet()
        // Plugins that are no longer in the manifest are deleted, so a returning id starts out
        // disabled.
        existingPlugins.keys.filter { it !in keep }.forEach {
            dao.deletePlugin(id, it)
        }

        manifest.plugins.forEach { incoming ->
            val previous = existingPlugins[incoming.id]
            // Permissions are stored as one newline-joined string, so they are compared in that
            // form. A plugin new to the manifest has no previous row, so it counts as changed, and
            // it stays disabled because it was never enabled.
            val permsChanged = previous?.permissions !=
                incoming.permissions.joinToString("\n")
            dao.upsertPlugin(
                incoming.toEntity(
                    repoId = id,
                    enabled = previous?.enabled == true && !permsChanged,
                ),
            )
        }
        return Result.success(Unit)
    }

    suspend fun remove(id: Long) {
        dao.deleteRepo(id)
    }

    /** Records that the user consented to running this repository's plugins. */
    suspend fun recordConsent(id: Long) {
        dao.setConsent(id, clock.nowMs())
    }

    /**
     * Enables or disables a single plugin. Enabling requires the repository to already be consented
     * to; otherwise returns `false`.
     */
    suspend fun setEnabled(repoId: Long, pluginId: String, enabled: Boolean): Boolean {
        // Only enabling needs consent, so disabling always goes through. An unknown repoId also
        // has no consent, so enabling it returns false.
        if (enabled && dao.getRepo(repoId)?.consentedAt == null) return false
        dao.setPluginEnabled(repoId, pluginId, enabled)
        return true
    }
}

/**
 * Lists are stored one entry per line. Reading drops blank lines, so an empty list reads back
 * empty and blank entries are lost.
 */
private fun PluginEntity.toPlugin() = InstalledPlugin(
    repoId = repoId,
    info = PluginInfo(
        id = pluginId,
        name = name,
        version = version,
        description = description,
        scriptUrl = scriptUrl,
        types = types.lines().filter { it.isNotBlank() },
        permissions = permissions.lines().filter { it.isNotBlank() },
    ),
    enabled = enabled,
)

/**
 * An entry that contains a newline reads back as several entries.
 */
private fun PluginInfo.toEntity(repoId: Long, enabled: Boolean) = PluginEntity(
    repoId = repoId,
    pluginId = id,
    name = name,
    version = version,
    description = description,
    scriptUrl = scriptUrl,
    types = types.joinToString("\n"),
    permissions = permissions.joinToString("\n"),
    enabled = enabled,
)
