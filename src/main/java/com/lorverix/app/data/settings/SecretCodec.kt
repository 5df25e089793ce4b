package com.lorverix.app.data.settings

/**
 * `v1:` + hex(sealed) string codec over a [CipherPort]. Returns null on any failure
 * (decrypt → treat as none; encrypt → refuse to store).
 */
class SecretCodec(private val port: CipherPort) {
    fun encrypt(value: String): String? = runCatching {
        PREFIX + port.seal(value.toByteArray(Charsets.UTF_8)).toHex()
    }.getOrNull()

    /** Only a `v1:`-prefixed blob is accepted; anything else → null. */
    fun decrypt(stored: String): String? {
        // Anything without the v1: prefix decrypts to null.
        if (!stored.startsWith(PREFIX)) return null
        return runCatching { String(port.open(stored.removePrefix(PREFIX).fromHex()), Charsets.UTF_8) }.getOrNull()
    }

    companion object {
        const val PREFIX = "v1:"
        /**
         * Two lowercase hex digits per byte, e.g. byte -1 becomes "ff".
         */
        private fun ByteArray.toHex() = joinToString("") { "%02x".format(it) }
        /**
         * Odd length or non-hex input throws; decrypt's runCatching turns that into null.
         */
        private fun String.fromHex(): ByteArray {
            require(length % 2 == 0)
            return ByteArray(length / 2) { i -> substring(2 * i, 2 * i + 2).toInt(16).toByte() }
        }
    }
}
