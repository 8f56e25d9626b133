/*
 * The ciphers of the Tuya LAN protocol: AES-128-ECB with PKCS#7 padding (3.1 to 3.4), AES-GCM
 * (3.5 and discovery), MD5, HMAC-SHA256, and the session key derived from both handshake nonces.
 */
package com.home.smartstrip.protocol

import java.security.MessageDigest
import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

object TuyaCrypto {
    /** MD5 of the well-known discovery passphrase, the key of broadcast announcements. */
    val UDP_DISCOVERY_KEY: ByteArray = md5("yGAdlopoPVldABfn".toByteArray())

    fun md5(data: ByteArray): ByteArray = MessageDigest.getInstance("MD5").digest(data)

    fun hmacSha256(key: ByteArray, data: ByteArray): ByteArray =
        Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(key, "HmacSHA256")) }.doFinal(data)

    fun ecbEncrypt(key: ByteArray, data: ByteArray, pad: Boolean = true): ByteArray =
        Cipher.getInstance(if (pad) "AES/ECB/PKCS5Padding" else "AES/ECB/NoPadding")
            .apply { init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES")) }.doFinal(data)

    fun ecbDecrypt(key: ByteArray, data: ByteArray): ByteArray = try {
        Cipher.getInstance("AES/ECB/PKCS5Padding")
            .apply { init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES")) }.doFinal(data)
    } catch (e: Exception) {
        throw TuyaProtocolException("Could not decrypt the reply (wrong local key?)", e)
    }

    /** The cipher text followed by its 16-byte tag. */
    fun gcmEncrypt(key: ByteArray, iv: ByteArray, aad: ByteArray?, data: ByteArray): ByteArray =
        Cipher.getInstance("AES/GCM/NoPadding").apply {
            init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, iv))
            if (aad != null) updateAAD(aad)
        }.doFinal(data)

    fun gcmDecrypt(key: ByteArray, iv: ByteArray, aad: ByteArray?, ciphertextAndTag: ByteArray): ByteArray = try {
        Cipher.getInstance("AES/GCM/NoPadding").apply {
            init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, iv))
            if (aad != null) updateAAD(aad)
        }.doFinal(ciphertextAndTag)
    } catch (e: Exception) {
        throw TuyaProtocolException("Integrity check failed on response", e)
    }

    /** Both nonces XORed, then encrypted under the local key: ECB for 3.4, GCM with the client nonce's first 12 bytes for 3.5. */
    fun deriveSessionKey(version: ProtocolVersion, realKey: ByteArray, clientNonce: ByteArray, deviceNonce: ByteArray): ByteArray {
        val mixed = ByteArray(16) { (clientNonce[it].toInt() xor deviceNonce[it].toInt()).toByte() }
        return if (version.uses6699Frame) gcmEncrypt(realKey, clientNonce.copyOf(12), null, mixed).copyOf(16)
        else ecbEncrypt(realKey, mixed, pad = false)
    }
}
