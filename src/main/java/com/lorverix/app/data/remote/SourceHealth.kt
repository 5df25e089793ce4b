package com.lorverix.app.data.remote

import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Remembers, per addon, how many fetches in a row have failed, and exposes the addons
 * that crossed the failure threshold.
 */
class SourceHealth(
    /**
     * How many consecutive failures before an addon is considered "unhealthy". The streak is
     * reset on the first success.
     */
    private val threshold: Int = 3,
) {
    private val failures = ConcurrentHashMap<String, Int>()
    private val _unhealthy = MutableStateFlow<Set<String>>(emptySet())
    /** Base URLs that have failed at least [threshold] times consecutively. */
    val unhealthy: StateFlow<Set<String>> = _unhealthy.asStateFlow()

    fun isUnhealthy(baseUrl: String): Boolean = (failures[baseUrl] ?: 0) >= threshold

    fun consecutiveFailures(baseUrl: String): Int = failures[baseUrl] ?: 0

    /** Records the outcome of a fetch against [baseUrl]. A success clears any prior failure streak. */
    fun record(baseUrl: String, success: Boolean) {
        if (success) failures.remove(baseUrl) else failures.merge(baseUrl, 1) { a, b -> a + b }
        _unhealthy.value = failures.filterValues { it >= threshold }.keys
    }
}
