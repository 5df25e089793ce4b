package com.lorverix.app.data.settings

/**
 * Encrypts/decrypts small settings blobs.
 *
 * Bytes in / bytes out: the real impl ([KeystoreBox]) is AES-GCM with a key held in the
 * Android Keystore, the IV prepended to the ciphertext.
 */
interface CipherPort {
    /**
     * open must reverse seal for the same port; SecretCodec turns anything either throws into
     * null.
     */
    fun seal(plain: ByteArray): ByteArray
    fun open(sealed: ByteArray): ByteArray
}
