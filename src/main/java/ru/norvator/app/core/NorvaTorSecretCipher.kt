/*
 * Declares string encryption and decryption bound to a purpose string. Both may throw security or
 * I/O exceptions.
 */
package ru.norvator.app.core

import java.io.IOException
import java.security.GeneralSecurityException

interface NorvaTorSecretCipher {
    @Throws(GeneralSecurityException::class, IOException::class)
    fun decrypt(value: String, purpose: String): String

    @Throws(GeneralSecurityException::class, IOException::class)
    fun encrypt(value: String, purpose: String): String
}
