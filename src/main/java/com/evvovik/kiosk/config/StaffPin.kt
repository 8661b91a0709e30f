package com.evvovik.kiosk.config

import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec

/**
 * Staff PIN hashing with salted PBKDF2 (HMAC-SHA256). Records keep only the salt and the derived hash,
 * both hex-encoded.
 */
object StaffPin {

    /**
     * PBKDF2 iteration count; changing it makes every stored hash fail verification, since the
     * count is not saved in the record.
     */
    private const val ITERATIONS = 60_000
    private val PIN_RE = Regex("^\\d{4,8}$")

    fun isValidFormat(pin: String): Boolean = PIN_RE.matches(pin)

    data class Hashed(val saltHex: String, val hashHex: String)

    /** Hash a PIN; a random salt is used when none is given. Throws if the PIN is not 4 to 8 digits. */
    fun hash(pin: String, salt: ByteArray = ByteArray(16).also { SecureRandom().nextBytes(it) }): Hashed {
        // Rejects anything not 4 to 8 ASCII-style digits before deriving, so no record is created
        // for a PIN that verify would refuse.
        require(isValidFormat(pin)) { "PIN must be 4 to 8 digits" }
        return Hashed(toHex(salt), toHex(derive(pin, salt)))
    }

    /** Constant-time verification of [pin] against a stored [Hashed] record. */
    fun verify(pin: String, stored: Hashed): Boolean {
        // A malformed entry returns false without running the slow derivation.
        if (!isValidFormat(pin)) return false
        val expected = derive(pin, fromHex(stored.saltHex))
        // MessageDigest.isEqual compares in time independent of where the first differing byte is;
        // a length mismatch returns false.
        return MessageDigest.isEqual(expected, fromHex(stored.hashHex))
    }

    private fun derive(pin: String, salt: ByteArray): ByteArray {
        // 256 is the key length in bits, giving a 32-byte hash, so hashHex is 64 characters.
        val spec = PBEKeySpec(pin.toCharArray(), salt, ITERATIONS, 256)
        return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).encoded
    }

    /**
     * Each byte becomes two lowercase hex digits; a 16-byte salt gives 32 characters.
     */
    private fun toHex(bytes: ByteArray) = bytes.joinToString("") { "%02x".format(it) }

    private fun fromHex(hex: String): ByteArray =
        hex.chunked(2).map { it.toInt(16).toByte() }.toByteArray()
}
