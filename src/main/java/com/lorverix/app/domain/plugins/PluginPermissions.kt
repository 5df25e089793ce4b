package com.lorverix.app.domain.plugins

/**
 * Plain-language descriptions for the small permission vocabulary (no raw strings shown to the user).
 * An unknown permission is reported as denied, not silently allowed.
 */
object PluginPermissions {
    /** User-facing line for a permission token. */
    fun describe(p: String): String = when {
        p == "network" -> "Connect to any website"
        // The text after the prefix is shown unchanged.
        p.startsWith("network:") -> "Connect to " + p.removePrefix("network:")
        p == "storage" -> "Keep a small amount of its own data"
        else -> "Unknown permission \"$p\" (will be denied)"
    }

    /** Always-true guardrails, shown regardless of declared permissions. */
    val always: List<String> = listOf(
        "Run for at most 20 seconds, with limited memory and at most 30 web requests",
        "Cannot read your files, accounts or other apps",
        "Cannot see your library, progress or other sources",
    )
}
