package com.lorverix.app.data.plugins

import java.util.concurrent.ConcurrentHashMap

/**
 * The CommonJS module registry handed to the plugin compatibility shim.
 *
 * Vendored bundles back the supported `require('...')` names:
 * `cheerio-without-node-native` and `crypto-js`.
 */
object PluginModules {
  private val files = mapOf(
    "cheerio-without-node-native" to "cheerio.js",
    "crypto-js" to "crypto-js.js",
  )

  private val cache = ConcurrentHashMap<String, String>()

  /** The bundle to expose as `name`, or null when the module is unavailable. */
  fun source(name: String?): String? {
    // An unknown or null name yields null before any resource lookup.
    val file = files[name] ?: return null
    cache[file]?.let { return it }
    // A missing resource returns null without caching, so each later call looks it up again.
    val stream = PluginModules::class.java.getResourceAsStream("/lorverix-plugin-modules/$file")
      ?: return null
    return stream.use { it.readBytes().toString(Charsets.UTF_8) }.also { cache[file] = it }
  }

  /** Escapes every surrogate character as a `\uXXXX` sequence. */
  fun escapeAstral(s: String): String {
    if (s.none { it.isSurrogate() }) return s
    val out = StringBuilder(s.length + 32)
    for (char in s) {
      if (char.isSurrogate()) out.append("\\u").append(char.code.toString(16).padStart(4, '0'))
      else out.append(char)
    }
    return out.toString()
  }

  /** Escapes every non-ASCII character as a `\uXXXX` sequence. */
  fun asciiJson(s: String): String {
    if (s.all { it.code < 0x80 }) return s
    val out = StringBuilder(s.length + 32)
    for (char in s) {
      if (char.code < 0x80) out.append(char)
      else out.append("\\u").append(char.code.toString(16).padStart(4, '0'))
    }
    return out.toString()
  }
}
