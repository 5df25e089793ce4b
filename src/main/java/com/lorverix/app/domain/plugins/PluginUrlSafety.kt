package com.lorverix.app.domain.plugins

import java.net.Inet4Address
import java.net.Inet6Address
import java.net.InetAddress

import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

// Guards URLs that come from plugins. Without these checks a crafted link could aim the
// client at this device, the LAN or a cloud metadata endpoint (SSRF).
object PluginUrlSafety {
    const val MAX_REDIRECTS = 5
    const val MAX_URL_LENGTH = 4096

    sealed interface Verdict {
        data class Allowed(val url: HttpUrl) : Verdict

        data class Blocked(val reason: String) : Verdict
    }

    // Validate an absolute URL of any kind, a spec endpoint or a stream URL.
    fun check(raw: String): Verdict {
        if (raw.length > MAX_URL_LENGTH) return Verdict.Blocked("The address is too long.")
        val url = raw.trim().toHttpUrlOrNull()
            ?: return Verdict.Blocked("Only http and https addresses are allowed.")
        if (url.scheme != "http" && url.scheme != "https") {
            return Verdict.Blocked("Only http and https addresses are allowed.")
        }
        if (url.username.isNotEmpty() || url.password.isNotEmpty()) {
            return Verdict.Blocked("Addresses with embedded credentials are not allowed.")
        }
        if (isBlockedHost(url.host)) {
            return Verdict.Blocked("That address points at this device or a private network.")
        }
        return Verdict.Allowed(url)
    }

    // Validate a redirect target: resolved against the current URL, then run through the
    // same checks so a redirect can't smuggle the request into the LAN.
    fun redirect(current: HttpUrl, location: String): Verdict {
        val resolved = current.resolve(location.trim())
            ?: return Verdict.Blocked("The redirect address is not valid.")
        return check(resolved.toString())
    }

    // Decides whether a host must not be contacted: empty hosts, local-looking suffixes,
    // dotless names, malformed numeric names and literal addresses rejected by isBlockedAddress.
    fun isBlockedHost(host: String): Boolean {
        val h = host.trim().trimEnd('.').lowercase()
        if (h.isEmpty()) return true
        if (h == "localhost" || h.endsWith(".localhost") || h.endsWith(".local")) return true
        if (h.endsWith(".internal") || h.endsWith(".lan") || h.endsWith(".home.arpa")) return true
        if (h.endsWith(".intranet") || h.endsWith(".corp")) return true
        if (':' in h) {
            // Literal IPv6.
            return parseLiteral(h)?.let { isBlockedAddress(it) } ?: true
        }
        if (h.all { it.isDigit() || it == '.' }) {
            // Looks numeric, so it should parse as an IPv4 literal; if it does not, treat as blocked.
            val octets = h.split('.')
            if (octets.size != 4 ||
                octets.any { it.isEmpty() || it.length > 3 || it.toIntOrNull()?.let { n -> n > 255 } != false || (it.length > 1 && it.startsWith("0")) }
            ) {
                return true
            }
            return parseLiteral(h)?.let { isBlockedAddress(it) } ?: true
        }
        // A name with no dots is a bare/internal hostname.
        if ('.' !in h) return true
        return h.split('.').any { it.startsWith("0x") }
    }

    private fun parseLiteral(h: String): InetAddress? =
        runCatching { InetAddress.getByName(h) }.getOrNull()

    fun isBlockedAddress(addr: InetAddress): Boolean {
        if (addr.isAnyLocalAddress || addr.isLoopbackAddress || addr.isLinkLocalAddress || addr.isSiteLocalAddress || addr.isMulticastAddress) {
            return true
        }
        val b = addr.address.map { it.toInt() and 0xFF }
        if (addr is Inet4Address) {
            // 0.0.0.0/8 is reserved for "this network".
            if (b[0] == 0) return true
            if (b[0] >= 240) return true // reserved, future use, and limited broadcast
            if (b[0] == 100 && b[1] in 64..127) return true // CGNAT 100.64.0.0/10
            if (b[0] == 192 && b[1] == 0 && b[2] == 0) return true // IETF protocol assignments
            if (b[0] == 198 && b[1] in 18..19) return true // benchmark 198.18.0.0/15
            if ((b[0] == 192 && b[1] == 0 && b[2] == 2) || (b[0] == 198 && b[1] == 51 && b[2] == 100) || (b[0] == 203 && b[1] == 0 && b[2] == 113)) return true // TEST-NET 1/2/3
            return false
        }
        if (addr is Inet6Address) {
            if ((b[0] and 0xFE) == 0xFC) return true // fc00::/7 unique local
            if (b[0] == 0x20 && b[1] == 0x01 && b[2] == 0x0D && b[3] == 0xB8) return true // 2001:db8::/32 documentation
            if (b[0] == 0x00 && b[1] == 0x64 && b[2] == 0xFF && b[3] == 0x9B) return true // 64:ff9b::/96 IPv4/IPv6 translation
            return false
        }
        return true
    }
}
