/*
 * Converts text to and from Base64, URL form encoding and hex, applies a repeating-key XOR wrapped
 * in Base64, and builds random strings from the Base64 alphabet. Every conversion works on UTF-8
 * bytes, so a decode method only reverses its encode method when both use that charset. Most
 * methods catch any exception and return an empty string, so a failed conversion looks the same as
 * an empty input.
 */
package com.zalberio.nfghddfg.vest.weibao.obfuscation

import java.io.IOException
import java.net.URLDecoder
import java.net.URLEncoder
import java.util.Base64
import java.util.Random

/**
 * 数据编码器类
 * 提供Base64编码、URL编码、Hex编码和简单的XOR加密
 */
class DataEncoder {
    private val charset = Charsets.UTF_8
    private val base64Chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/"

    /**
     * Base64编码
     */
    fun encodeBase64(data: String): String {
        return try {
            Base64.getEncoder().encodeToString(data.toByteArray(charset))
        } catch (e: Exception) {
            ""
        }
    }

    /**
     * Base64解码
     */
    fun decodeBase64(encodedData: String): String {
        return try {
            String(Base64.getDecoder().decode(encodedData), charset)
        } catch (e: Exception) {
            ""
        }
    }

    /**
     * URL编码
     */
    fun encodeUrl(data: String): String {
        return try {
            // URLEncoder produces form encoding, so a space becomes '+' rather than '%20'.
            URLEncoder.encode(data, charset.name())
        } catch (e: Exception) {
            ""
        }
    }

    /**
     * URL解码
     */
    fun decodeUrl(encodedData: String): String {
        return try {
            URLDecoder.decode(encodedData, charset.name())
        } catch (e: Exception) {
            ""
        }
    }

    /**
     * Hex编码
     */
    @Throws(IOException::class)
    fun encodeHex(data: String): String {
        // Each byte becomes two lowercase hex digits, negative bytes included, so "A" gives "41"
        // and the output is twice the byte count.
        return data.toByteArray(charset).joinToString("") { "%02x".format(it) }
    }

    /**
     * Hex解码
     */
    fun decodeHex(encodedData: String): String {
        return try {
            // Each pair is parsed in base 16 and narrowed to a byte, so "ff" becomes 255 and then
            // -1; a non-hex pair throws and the result is empty.
            val bytes = encodedData.chunked(2).map { it.toInt(16).toByte() }.toByteArray()
            String(bytes, charset)
        } catch (e: Exception) {
            ""
        }
    }

    /**
     * XOR加密
     */
    fun xorEncrypt(data: String, key: String): String {
        return try {
            val dataBytes = data.toByteArray(charset)
            val keyBytes = key.toByteArray(charset)
            
            // The key repeats over the data: with a 2-byte key, data bytes 0 to 4 use key bytes
            // 0,1,0,1,0; an empty key with non-empty data divides by zero and yields an empty
            // result.
            val result = ByteArray(dataBytes.size) { i ->
                (dataBytes[i].toInt() xor keyBytes[i % keyBytes.size].toInt()).toByte()
            }
            
            Base64.getEncoder().encodeToString(result)
        } catch (e: Exception) {
            ""
        }
    }

    /**
     * XOR解密
     */
    fun xorDecrypt(encryptedData: String, key: String): String {
        return try {
            val encryptedBytes = Base64.getDecoder().decode(encryptedData)
            val keyBytes = key.toByteArray(charset)
            
            // XOR is its own inverse, so the same key applied to the decoded bytes restores the
            // original UTF-8 text.
            val result = ByteArray(encryptedBytes.size) { i ->
                (encryptedBytes[i].toInt() xor keyBytes[i % keyBytes.size].toInt()).toByte()
            }
            
            String(result, charset)
        } catch (e: Exception) {
            ""
        }
    }

    /**
     * 生成随机字符串
     */
    fun generateRandomString(length: Int): String {
        val random = Random()
        return (1..length)
            .map { base64Chars[random.nextInt(base64Chars.length)] }
            .joinToString("")
    }
}
