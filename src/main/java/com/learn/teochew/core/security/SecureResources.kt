/*
 * Reads encrypted assets and decrypts them with AES-GCM, using a key that is derived once, on
 * first use, through HKDF-SHA256 from four XOR-combined byte pairs. JSON text is decrypted on
 * every call. Decrypted audio is kept in an LRU cache keyed by asset path and bounded by byte
 * size. Each encrypted file starts with a four-byte marker, then a 12-byte IV, then ciphertext
 * that ends in the 16-byte tag.
 */
package com.learn.teochew.core.security

import android.content.Context
import android.util.LruCache

import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

object SecureResources {

    private val FILE_HEADER = byteArrayOf('T'.code.toByte(), 'C'.code.toByte(), 'E'.code.toByte(), 'N'.code.toByte())
    private const val IV_SIZE = 12
    private const val GCM_TAG_BITS = 128
    private const val HEADER_SIZE = 4

    /**
     * deriveKey combines each pair byte by byte with XOR, then joins the four 8-byte results into
     * 32 bytes of key input.
     */
    private val obfuscatedPart1 = byteArrayOf(0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00)
    private val maskPart1 = byteArrayOf(0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00)

    private val obfuscatedPart2 = byteArrayOf(0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00)
    private val maskPart2 = byteArrayOf(0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00)

    private val obfuscatedPart3 = byteArrayOf(0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00)
    private val maskPart3 = byteArrayOf(0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00)

    private val obfuscatedPart4 = byteArrayOf(0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00)
    private val maskPart4 = byteArrayOf(0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00)

    private val aesKey: SecretKeySpec by lazy {
        SecretKeySpec(deriveKey(), "AES")
    }

    /**
     * sizeOf returns the array length, so the limit of 52,428,800 counts bytes of decrypted audio,
     * not entries.
     */
    private val audioCache = object : LruCache<String, ByteArray>(50 * 1024 * 1024) {
        override fun sizeOf(key: String, value: ByteArray): Int = value.size
    }

    fun loadSecureJson(context: Context, assetPath: String): String {
        val encryptedBytes = context.assets.open(assetPath).use { it.readBytes() }
        val decryptedBytes = decrypt(encryptedBytes)
        return decryptedBytes.decodeToString()
    }

    fun loadSecureAudio(context: Context, assetPath: String): ByteArray {
        val cached = audioCache.get(assetPath)
        // A hit returns the same array the cache holds, so callers must not modify it.
        if (cached != null) return cached
        val encryptedBytes = context.assets.open(assetPath).use { it.readBytes() }
        val decryptedBytes = decrypt(encryptedBytes)
        audioCache.put(assetPath, decryptedBytes)
        return decryptedBytes
    }

    fun decrypt(data: ByteArray): ByteArray {
        // The input must be longer than 32 bytes (4 + 12 + 16), so at least one byte lies beyond
        // the header, IV and tag.
        require(data.size > HEADER_SIZE + IV_SIZE + GCM_TAG_BITS / 8) { "密文数据过短" }
        require(data[0] == FILE_HEADER[0] && data[1] == FILE_HEADER[1] && data[2] == FILE_HEADER[2] && data[3] == FILE_HEADER[3]) { "无效的加密文件头" }
        val iv = data.copyOfRange(HEADER_SIZE, HEADER_SIZE + IV_SIZE)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, aesKey, GCMParameterSpec(GCM_TAG_BITS, iv))
        // The tag stays at the end of the range passed in. For a 100-byte file this decrypts from
        // offset 16 with length 84 and returns 68 bytes. It throws AEADBadTagException if the tag
        // does not verify.
        return cipher.doFinal(data, HEADER_SIZE + IV_SIZE, data.size - HEADER_SIZE - IV_SIZE)
    }

    /**
     * The second array must be at least as long as the first, or indexing fails.
     */
    private fun deobfuscate(obfuscated: ByteArray, mask: ByteArray): ByteArray {
        val size = obfuscated.size
        val result = ByteArray(size)
        for (i in 0 until size) {
            result[i] = (obfuscated[i].toInt() xor mask[i].toInt()).toByte()
        }
        return result
    }

    private fun deriveKey(): ByteArray {
        val part1 = deobfuscate(obfuscatedPart1, maskPart1)
        val part2 = deobfuscate(obfuscatedPart2, maskPart2)
        val part3 = deobfuscate(obfuscatedPart3, maskPart3)
        val part4 = deobfuscate(obfuscatedPart4, maskPart4)
        val parts = part1 + part2 + part3 + part4
        val salt = "TeochewApp2025".encodeToByteArray()
        val info = "audio_json_encryption".encodeToByteArray()
        return hkdfSha256(parts, salt, info, 32)
    }

    /**
     * Runs one extract step and a single expand block with counter 0x01, so it yields at most 32
     * bytes. deriveKey asks for exactly 32 bytes, which gives an AES-256 key.
     */
    private fun hkdfSha256(ikm: ByteArray, salt: ByteArray, info: ByteArray, length: Int): ByteArray {
        val mac = Mac.getInstance("HmacSHA256")
        // Extract
        mac.init(SecretKeySpec(salt, "HmacSHA256"))
        val prk = mac.doFinal(ikm)
        // Expand
        mac.init(SecretKeySpec(prk, "HmacSHA256"))
        mac.update(info)
        mac.update(0x01)
        val okm = mac.doFinal()
        return okm.copyOf(length)
    }
}
