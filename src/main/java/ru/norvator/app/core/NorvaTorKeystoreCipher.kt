/*
 * Encrypts and decrypts strings with a 256-bit AES-GCM key held in the Android Keystore under one
 * alias, binding each ciphertext to a purpose string as additional authenticated data. encrypt
 * creates the key on first use, while decrypt only looks it up. Output is "v1:" plus Base64 of the
 * Keystore-chosen IV followed by ciphertext and tag.
 */
package ru.norvator.app.core

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import java.security.KeyStore
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

class NorvaTorKeystoreCipher(private val alias: String = "norvator.session.aes.v1") : NorvaTorSecretCipher {
    private fun key(create: Boolean): SecretKey {
        val store = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        (store.getKey(alias, null) as? SecretKey)?.let { return it }
        // Only encrypt may create the key; decrypt throws here instead of generating a fresh key
        // that could never open earlier values.
        check(create) { "Session key unavailable" }
        val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
        generator.init(
            KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .setRandomizedEncryptionRequired(true)
                .build()
        )
        return generator.generateKey()
    }

    override fun encrypt(value: String, purpose: String): String {
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, key(true))
        // decrypt must pass the same purpose, or the tag check fails.
        cipher.updateAAD(purpose.toByteArray())
        val encrypted = cipher.doFinal(value.toByteArray())
        return "v1:" + Base64.getEncoder().encodeToString(cipher.iv + encrypted)
    }

    override fun decrypt(value: String, purpose: String): String {
        require(value.startsWith("v1:"))
        val raw = Base64.getDecoder().decode(value.removePrefix("v1:"))
        // 12-byte IV followed by at least the 16-byte GCM tag
        require(raw.size >= 28)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // A wrong purpose, another key or altered bytes make doFinal throw instead of returning
        // text.
        cipher.init(Cipher.DECRYPT_MODE, key(false), GCMParameterSpec(128, raw.copyOfRange(0, 12)))
        cipher.updateAAD(purpose.toByteArray())
        return String(cipher.doFinal(raw.copyOfRange(12, raw.size)))
    }
}
