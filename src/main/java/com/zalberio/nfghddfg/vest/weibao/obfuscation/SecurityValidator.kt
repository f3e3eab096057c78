/*
 * Hashes strings with SHA-256, encrypts and decrypts them with AES-GCM, checks timestamps against
 * a one-hour window, and creates and checks Base64 tokens. The encryption key is the SHA-256
 * digest of a fixed string, so encryptData and decryptData must use the same string to round-trip.
 * Encrypted output is Base64 of a random 12-byte IV followed by the ciphertext and its 128-bit
 * tag. Both methods return an empty string on any failure.
 */
package com.zalberio.nfghddfg.vest.weibao.obfuscation

import android.content.Context
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlin.math.abs

class SecurityValidator(private val context: Context) {

    private val secretKey = "YOUR_SECRET_KEY_HERE"
    private val algorithm = "AES"
    private val transformation = "AES/GCM/NoPadding"
    private val ivLength = 12
    private val tagLength = 128
    private val charset = Charsets.UTF_8

    fun validateDataIntegrity(data: String): Boolean {
        return try {
            val hash = calculateHash(data)
            // A SHA-256 hex digest is always 64 characters, so this returns true whenever hashing
            // does not throw.
            hash.isNotEmpty() && hash.length == 64
        } catch (e: Exception) {
            false
        }
    }

    private fun calculateHash(data: String): String {
        val md = MessageDigest.getInstance("SHA-256")
        val hashBytes = md.digest(data.toByteArray(charset))
        // Each byte becomes two lowercase hex digits, so 32 bytes give 64 characters.
        return hashBytes.joinToString("") { "%02x".format(it) }
    }

    fun encryptData(plainText: String): String {
        return try {
            // The 32-byte digest makes this an AES-256 key.
            val keySpec = SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(secretKey.toByteArray(charset)), algorithm)
            val iv = ByteArray(ivLength)
            // A fresh IV is generated on every call, so the same plaintext encrypts differently
            // each time.
            SecureRandom().nextBytes(iv)
            val cipher = Cipher.getInstance(transformation)
            cipher.init(Cipher.ENCRYPT_MODE, keySpec, GCMParameterSpec(tagLength, iv))
            val encryptedBytes = cipher.doFinal(plainText.toByteArray(charset))
            Base64.getEncoder().encodeToString(iv + encryptedBytes)
        } catch (e: Exception) {
            ""
        }
    }

    fun decryptData(encryptedText: String): String {
        return try {
            val keySpec = SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(secretKey.toByteArray(charset)), algorithm)
            val decodedBytes = Base64.getDecoder().decode(encryptedText)
            // Input shorter than the IV cannot be split, so an empty string is returned. A wrong
            // key or an altered tag makes doFinal throw, which also returns an empty string.
            if (decodedBytes.size < ivLength) return ""
            val iv = decodedBytes.copyOfRange(0, ivLength)
            val cipher = Cipher.getInstance(transformation)
            cipher.init(Cipher.DECRYPT_MODE, keySpec, GCMParameterSpec(tagLength, iv))
            val decryptedBytes = cipher.doFinal(decodedBytes, ivLength, decodedBytes.size - ivLength)
            String(decryptedBytes, charset)
        } catch (e: Exception) {
            ""
        }
    }

    fun validateTimestamp(timestamp: Long): Boolean {
        val currentTime = System.currentTimeMillis()
        val maxAge = 60 * 60 * 1000
        // The absolute value accepts times up to one hour in the past or the future; a gap of
        // 3,599,999 ms passes and one of 3,600,000 ms fails.
        return abs(currentTime - timestamp) < maxAge
    }

    fun generateToken(): String {
        val random = SecureRandom()
        val bytes = ByteArray(32)
        random.nextBytes(bytes)
        // 32 bytes encode to 44 Base64 characters, ending in a single "=".
        return Base64.getEncoder().encodeToString(bytes)
    }

    fun validateTokenFormat(token: String): Boolean {
        val isValidLength = token.length >= 32
        // Checks only the Base64 alphabet and a minimum length, so a generated 44-character token
        // passes, but the token is never decoded.
        val isValidFormat = token.matches(Regex("[A-Za-z0-9+/=]+"))
        return isValidLength && isValidFormat
    }
}
