package com.lorverix.app.data.plugins

import okhttp3.Dns
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.dnsoverhttps.DnsOverHttps
import java.net.InetAddress
import java.net.UnknownHostException
import java.util.concurrent.TimeUnit

/**
 * Process-wide resilient DNS — [ResilientDns] over the OS resolver with a
 * DNS-over-HTTPS fallback (one failure cache for the app).
 */
internal object SafeDns : Dns {
    /**
     * The value is lazy, so the DoH clients are built on first lookup. One instance means the
     * whole app shares one positive and one negative cache.
     */
    private val delegate: ResilientDns by lazy {
        ResilientDns(
            primary = Dns.SYSTEM,
            fallback = dohFallback(),
        )
    }

    override fun lookup(hostname: String): List<InetAddress> = delegate.lookup(hostname)

    /** Forget failed lookups only. */
    fun clearFailures() {
        delegate.clearFailures()
    }

    // MARK: - DoH fallback

    private fun dohFallback(): Dns {
        // Each DoH call is capped at 6 s, so walking both endpoints can take up to about 12 s.
        val client = OkHttpClient.Builder()
            .cache(null) // don't persist DNS-over-HTTPS answers to disk
            .retryOnConnectionFailure(false)
            .connectTimeout(4, TimeUnit.SECONDS)
            .readTimeout(4, TimeUnit.SECONDS)
            .callTimeout(6, TimeUnit.SECONDS)
            .build()

        // Bootstrap hosts let us reach the DoH endpoints by IP (no recursive lookup).
        val resolvers = listOf(
            doh(client, "https://cloudflare-dns.com/dns-query", "1.1.1.1", "1.0.0.1"),
            doh(client, "https://dns.google/dns-query", "8.8.8.8", "8.8.4.4"),
        )

        // Walk the DoH list ourselves so the whole DoH path is still a single
        // [Dns] — [ResilientDns]'s fallback is one resolver, and this keeps the
        // "first working" behavior.
        return object : Dns {
            override fun lookup(hostname: String): List<InetAddress> {
                var unknownHost: UnknownHostException? = null
                var firstError: Exception? = null
                for (resolver in resolvers) {
                    try {
                        return resolver.lookup(hostname)
                    } catch (error: Exception) {
                        // Only the first resolver's error is kept, so the thrown exception
                        // describes the first endpoint's failure.
                        if (firstError == null) firstError = error
                    }
                }
                unknownHost = firstError as? UnknownHostException
                // A non-UnknownHostException error is rewrapped so callers see only
                // UnknownHostException.
                throw unknownHost ?: UnknownHostException(firstError?.message ?: hostname)
            }
        }
    }

    /**
     * These are IP literals, so `getByName` parses them without a network lookup.
     */
    private fun doh(client: OkHttpClient, url: String, vararg bootstrap: String): DnsOverHttps =
        DnsOverHttps.Builder()
            .client(client)
            .url(url.toHttpUrl())
            // Tests and the start example set lorverix.dohBootstrap to this machine, so no run reaches these IPs.
            .bootstrapDnsHosts((System.getProperty("lorverix.dohBootstrap")?.split(',') ?: bootstrap.toList()).map { InetAddress.getByName(it) })
            .includeIPv6(true)
            .build()
}
