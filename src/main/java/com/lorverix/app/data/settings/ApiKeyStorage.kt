package com.lorverix.app.data.settings

/**
 * Pure read/write decisions for the optional API key.
 *
 * An encrypted value, when present, is decrypted through the [SecretCodec]; otherwise the plain
 * value is used.
 */
object ApiKeyStorage {

    /** The stored key, or "" = none stored (or the encrypted blob could not be opened). */
    fun read(encrypted: String?, plain: String?, codec: SecretCodec?): String {
        // An encrypted value takes precedence even when it cannot be opened or no codec is given;
        // the plain value is then not consulted.
        encrypted?.let { return codec?.decrypt(it) ?: "" }
        return plain ?: ""
    }

    /** Sealed form to persist for [value], or null when clearing (blank) – delete the stored blob. */
    fun sealForWrite(value: String, codec: SecretCodec): String? =
        if (value.isBlank()) null else codec.encrypt(value)
}
