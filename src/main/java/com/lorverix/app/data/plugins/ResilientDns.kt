package com.lorverix.app.data.plugins

import com.lorverix.app.domain.plugins.PluginUrlSafety
import okhttp3.Dns
import java.net.InetAddress
import java.net.UnknownHostException
import java.util.concurrent.ConcurrentHashMap

/**
 * A resilient [Dns] that replaces the bare OS `SystemDns` lookup with:
 *   • retries on transient resolver failures,
 *   • a TTL-bounded positive cache,
 *   • a short-lived negative ("did not resolve") cache, and
 *   • an optional secondary resolver (DNS-over-HTTPS) as a fallback.
 *
 * Security: any resolved address that [isBlocked] rejects (by default a private
 * address) causes the lookup to be rejected ([BlockedAddressException]), so
 * neither the primary resolver nor the fallback can be used to reach it.
 */
internal class ResilientDns(
    private val primary: Dns,
    private val fallback: Dns? = null,
    private val isBlocked: (InetAddress) -> Boolean = PluginUrlSafety::isBlockedAddress,
    private val clock: () -> Long = System::currentTimeMillis,
    private val sleep: (Long) -> Unit = Thread::sleep,
    private val attempts: Int = 3,
    private val backoffMs: Long = 150,
    private val positiveTtlMs: Long = 5 * 60 * 1000,
    private val negativeTtlMs: Long = 30 * 1000,
) : Dns {

    private val hits = ConcurrentHashMap<String, Hit>()
    private val misses = ConcurrentHashMap<String, Miss>()

    /** One in-flight lookup per host **key**. */
    private val locks = ConcurrentHashMap<String, Any>()

    /** The host is normalized so equivalent spellings share one cache entry. */
    override fun lookup(hostname: String): List<InetAddress> {
        // Example: " Example.COM. " becomes the key "example.com", so equivalent spellings share
        // one cache entry and one lock. The resolvers still receive the untrimmed hostname.
        val key = hostname.trim().trimEnd('.').lowercase()
        // This is a lock-free fast path. It can also throw, replaying a remembered failure without
        // touching the resolvers.
        cached(key)?.let { return it }

        val lock = locks.computeIfAbsent(key) { Any() }
        synchronized(lock) {
            cached(key)?.let { return it } // another thread resolved it while we waited
            return resolve(hostname, key)
        }
    }

    /** Forget the negative cache but keep resolved addresses. */
    fun clearFailures() {
        misses.clear()
    }

    /** Full purge of values **and** failures. */
    fun clear() {
        hits.clear()
        misses.clear()
    }

    // ---- Cache entries ------------------------------------------------------

    private class Hit(val at: Long, val addresses: List<InetAddress>)
    private class Miss(val at: Long, val message: String, val blocked: Boolean)

    private fun cached(key: String): List<InetAddress>? {
        val now = clock()
        hits[key]?.let {
            // The bound is strict: an entry stored at 0 is served until 299999 ms and expires at
            // exactly 300000 ms. A fresh hit is checked first, so it wins over any miss.
            if (now - it.at < positiveTtlMs) return it.addresses
            hits.remove(key)
        }
        misses[key]?.let {
            if (now - it.at < negativeTtlMs) {
                // A blocked host keeps failing as blocked for the whole negative TTL rather than
                // degrading to a plain not-found.
                if (it.blocked) throw BlockedAddressException(it.message)
                throw UnknownHostException(it.message)
            }
            misses.remove(key)
        }
        return null
    }

    // ---- Resolution ---------------------------------------------------------

    /**
     * Validate a resolved answer. An empty answer is **not** a success: we only
     * remember non-empty results, so an empty `lookup` can never poison the cache.
     */
    private fun accept(host: String, answer: List<InetAddress>): List<InetAddress> {
        if (answer.isEmpty()) throw UnknownHostException("Unable to resolve host \"$host\": empty answer")
        // One blocked address rejects the entire answer; addresses are never filtered out of a
        // mixed answer.
        if (answer.none { isBlocked(it) }) return answer
        throw BlockedAddressException("blocked: $host points at a private address")
    }

    private fun resolve(host: String, key: String): List<InetAddress> {
        var last: Exception? = null
        repeat(attempts) { i ->
            try {
                // Only an answer that passed `accept` is stored as a hit.
                return accept(host, primary.lookup(host)).also { hits[key] = Hit(clock(), it) }
            } catch (error: Exception) {
                // Security rejections are definitive — never fall through.
                if (error is BlockedAddressException) {
                    misses[key] = Miss(clock(), error.message ?: "", blocked = true)
                    throw error
                }
                last = error
            }
            // Backoff grows linearly. With 3 attempts and 150 ms it sleeps 150 ms, then 300 ms,
            // and never after the last attempt.
            if (i < attempts - 1) sleep(backoffMs * (i + 1))
        }

        // The fallback gets a single try, and only after every primary attempt failed.
        fallback?.let {
            try {
                return accept(host, it.lookup(host)).also { hits[key] = Hit(clock(), it) }
            } catch (error: Exception) {
                if (error is BlockedAddressException) {
                    misses[key] = Miss(clock(), error.message ?: "", blocked = true)
                    throw error
                }
                // The primary's error wins in the final message; the fallback's error is used only
                // if the primary never recorded one.
                last = last ?: error
            }
        }

        // Remember the failure briefly in the negative cache.
        val detail = last?.message?.let { ": ${it.take(120)}" } ?: ""
        val message = "Could not reach $host (DNS lookup failed$detail)"
        misses[key] = Miss(clock(), message, blocked = false)
        throw UnknownHostException(message)
    }
}
