package com.lorverix.app.data.remote

import okhttp3.Interceptor
import okhttp3.Response

/**
 * Applies a fallback cache policy to successful GET responses that carry no cache headers
 * of their own: manifests and meta get a longer window, catalogs and subtitles a shorter one,
 * streams and anything else are left untouched.
 */
object PoliteCacheInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val response = chain.proceed(chain.request())
        if (chain.request().method != "GET" || !response.isSuccessful) return response
        // Server already sent caching headers (Cache-Control/Expires) — respect them untouched.
        if (response.header("Cache-Control") != null || response.header("Expires") != null) return response

        val path = chain.request().url.encodedPath
        val maxAge = when {
            path.endsWith("/manifest.json") -> 1800     // 30 min
            path.startsWith("/stream/") || path.contains("/stream/") -> return response // always fresh
            path.contains("/meta/") -> 1800   // 30 min
            path.contains("/catalog/") || path.contains("/subtitles/") -> 600 // 10 min
            else -> return response
        }
        return response.newBuilder()
            .header("Cache-Control", "public, max-age=$maxAge")
            .build()
    }
}
