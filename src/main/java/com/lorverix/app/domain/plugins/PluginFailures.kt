package com.lorverix.app.domain.plugins

/**
 * Collapse per-plugin failures that are one failure wearing several names.
 *
 * Failures that name a host which could not be reached are grouped by that
 * host. Whatever does not match the pattern is kept as a distinct failure,
 * keyed by its trimmed message, rather than merged into an opaque bucket.
 */
object PluginFailures {
    private val reach = Regex("^Could not reach (\\S+)")
    private val androidDns = Regex("Unable to resolve host \"([^\"]+)\"")

    fun dnsHost(message: String): String? =
        reach.find(message)?.groupValues?.get(1)
            ?: androidDns.find(message)?.groupValues?.get(1)

    /** Groups (plugin name, message) pairs into failure groups. */
    fun group(failures: List<Pair<String, String>>): List<PluginFailureGroup> {
        // Insertion order keeps groups in the order of each one's first failure.
        val buckets = LinkedHashMap<String, MutableList<Pair<String, String>>>()
        for (failure in failures) {
            // The prefixes keep a host key apart from a message that happens to equal it.
            val key = dnsHost(failure.second)?.let { "dns:$it" } ?: "msg:${failure.second.trim()}"
            buckets.getOrPut(key) { mutableListOf() }.add(failure)
        }
        return buckets.map { (key, entries) ->
            val names = entries.map { it.first }.distinct()
            // Only the first message is kept, so host groups show one of possibly differing
            // messages.
            val message = entries.first().second
            val headline = when {
                names.size == 1 -> "Plugin ${names[0]} failed: $message"
                key.startsWith("dns:") -> "${names.size} plugins could not reach ${key.removePrefix("dns:")}"
                else -> "${names.size} plugins failed: $message"
            }
            PluginFailureGroup(headline, message, names)
        }
    }
}
