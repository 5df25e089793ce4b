/*
 * Seals and opens byte arrays with AES-GCM under a 256-bit Android Keystore key kept under the
 * given alias. The key is generated the first time it is looked up and found missing. seal lets
 * the cipher choose a fresh IV and puts it in front of the output, and open splits the first 12
 * bytes back off as that IV.
 */
package com.lorverix.app.data.settings

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

/**
 * The real [CipherPort]: AES-GCM keyed by a 256-bit key in the Android Keystore, created on
 * first use. Each `seal` output is laid out as `IV || ciphertext+tag`.
 */
class KeystoreBox(private val alias: String = "lorverix_settings_v1") : CipherPort {

    private fun key(): SecretKey {
        // The Keystore is reloaded on every call, and an existing key for the alias is reused, so
        // a new key is generated only when none is found.
        val ks = KeyStore.getInstance(PROVIDER).apply { load(null) }
        (ks.getKey(alias, null) as? SecretKey)?.let { return it }

        val gen = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, PROVIDER)
        val spec = KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setKeySize(256)
            .build()
        gen.init(spec)
        return gen.generateKey()
    }

    override fun seal(plain: ByteArray): ByteArray {
        val c = Cipher.getInstance(TRANSFORM).apply { init(Cipher.ENCRYPT_MODE, key()) }
        // The cipher chooses this IV at init, so it has to travel with the output for open to
        // work.
        val iv = c.iv
        return iv + c.doFinal(plain)
    }

    override fun open(sealed: ByteArray): ByteArray {
        // A blob of 12 bytes or fewer has no room for ciphertext or tag, so it is rejected before
        // decryption starts.
        require(sealed.size > IV_BYTES) { "truncated" }
        val c = Cipher.getInstance(TRANSFORM)
        // The tag is 128 bits, and doFinal throws if it fails to verify, for example when the
        // bytes were altered.
        c.init(Cipher.DECRYPT_MODE, key(), GCMParameterSpec(128, sealed, 0, IV_BYTES))
        return c.doFinal(sealed, IV_BYTES, sealed.size - IV_BYTES)
    }

    private companion object {
        const val PROVIDER = "AndroidKeyStore"
        const val TRANSFORM = "AES/GCM/NoPadding"
        const val IV_BYTES = 12
    }
}
