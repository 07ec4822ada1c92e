package com.britenor.lock.data

import android.util.Base64
import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec

/**
 * Guarda a senha como hash com sal (PBKDF2WithHmacSHA1).
 */
object PinHasher {

    /**
     * Changing ITERATIONS or KEY_LENGTH_BITS makes every stored hash stop verifying.
     */
    private const val ITERATIONS = 150_000
    private const val KEY_LENGTH_BITS = 256

    /** Gera um sal aleatório (codificado em base64). */
    fun newSalt(): String {
        // 16 bytes (128 bits) of salt encode to 24 base64 characters.
        val bytes = ByteArray(16)
        SecureRandom().nextBytes(bytes)
        return Base64.encodeToString(bytes, Base64.NO_WRAP)
    }

    /** Gera o hash (base64) de [pin] usando o [salt] informado. */
    fun hash(pin: String, salt: String): String {
        val spec = PBEKeySpec(
            pin.toCharArray(),
            Base64.decode(salt, Base64.NO_WRAP),
            ITERATIONS,
            KEY_LENGTH_BITS
        )
        val factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1")
        // 256 bits give 32 bytes, or 44 base64 characters.
        val key = factory.generateSecret(spec).encoded
        return Base64.encodeToString(key, Base64.NO_WRAP)
    }

    /** Verifica se [pin], com o mesmo [salt], produz o mesmo hash guardado. */
    fun verify(pin: String, salt: String, expectedHash: String): Boolean {
        // Bytes are compared, not strings. isEqual's running time does not depend on where the
        // arrays first differ.
        val computed = Base64.decode(hash(pin, salt), Base64.NO_WRAP)
        val expected = Base64.decode(expectedHash, Base64.NO_WRAP)
        return MessageDigest.isEqual(computed, expected)
    }
}
