package com.lorverix.app.data.plugins

import com.lorverix.app.domain.plugins.PluginInfo
import com.lorverix.app.domain.plugins.PluginLimits
import com.lorverix.app.domain.plugins.PluginRunException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withLock

/**
 * Script fetcher for plugin runs, with a small in-memory TTL cache.
 *
 * Entries are keyed by script URL and version, so a re-install that keeps the
 * URL but bumps the version cannot serve stale text.
 */
class PluginScripts(
  private val http: PluginHttp,
  private val now: () -> Long = System::currentTimeMillis,
) {
  private companion object {
    const val TTL_MS = 10 * 60_000L
    const val MAX_ENTRIES = 80
    const val MAX_CHARS = 12 * 1024 * 1024 // character ceiling across all cached scripts
    const val MAX_DOWNLOADS = 4     // concurrent downloads
  }

  private class Entry(val at: Long, val text: String)

  private val cache = LinkedHashMap<String, Entry>(16, 0.75f, true) // accessOrder
  private var cachedChars = 0L
  private val downloads = Semaphore(MAX_DOWNLOADS)

  /** One mutex per script key, so concurrent loads of one script download it once. */
  private val locks = ConcurrentHashMap<String, Mutex>()

  private fun cached(key: String): String? = synchronized(cache) {
    // Expired entries stay in the map but are never returned, so they trigger a fresh download.
    cache[key]?.takeIf { now() - it.at < TTL_MS }?.text
  }

  /** Returns the script text, downloading (2 MB cap) when uncached. */
  suspend fun load(plugin: PluginInfo): String {
    val key = plugin.scriptUrl + "#" + plugin.version
    cached(key)?.let { return it }
    // Single-flight per script: under the lock re-check the cache, then download and publish.
    return locks.computeIfAbsent(key) { Mutex() }.withLock {
      // A waiter that gets the lock after another caller's download reuses that text.
      cached(key)?.let { return it }

      // Caps downloads of different scripts at four at once; the finally block releases the permit
      // even when the fetch throws.
      downloads.acquire()
      val result = try {
        http.newSession(6).fetch(PluginHttp.FetchSpec(url = plugin.scriptUrl))
      } finally {
        downloads.release()
      }
      if (result.status !in 200..299) {
        throw PluginRunException("The script could not be downloaded (HTTP ${result.status}).")
      }
      // Measures UTF-8 bytes, not characters, against 2,097,152.
      if (result.body.toByteArray(Charsets.UTF_8).size > PluginLimits.MAX_SCRIPT_BYTES) {
        throw PluginRunException("The script is larger than 2 MB.")
      }
      if (result.body.isBlank()) throw PluginRunException("The script is empty.")

      synchronized(cache) {
        // Removing first keeps the running total from counting a replaced entry twice.
        cache.remove(key)?.let { cachedChars -= it.text.length }
        cache[key] = Entry(now(), result.body)
        cachedChars += result.body.length
        val iterator = cache.iterator()
        // Access order puts the least recently used entries first, and the size guard always keeps
        // the newest entry, even one larger than MAX_CHARS.
        while ((cache.size > MAX_ENTRIES || cachedChars > MAX_CHARS) && cache.size > 1 && iterator.hasNext()) {
          cachedChars -= iterator.next().value.text.length
          iterator.remove()
        }
      }
      result.body
    }
  }
}
