/*
 * Derives the KLAP handshake hashes and, after a handshake, a Session that encrypts and signs
 * requests and then checks and decrypts replies. The auth bytes from authHashV1 or authHashV2 go,
 * with the local and remote seeds, into serverHash, clientHash and the Session constructor.
 * Session derives its AES key, IV base, start sequence and signing prefix from those same three
 * inputs. Each encrypt call advances seq, and decrypt must be given the seq returned with the
 * matching request.
 */
package com.home.smartstrip.driver

import java.nio.ByteBuffer
import java.security.MessageDigest
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * KLAP local protocol crypto: handshake hashes plus per-request session encryption and signing.
 *
 * authenticator_hash = sha256(sha1(user) + sha1(pass)).
 */
object Klap {

    /**
     * Feeds the parts into one digest in order, so the result is the hash of their concatenation;
     * serverHash and clientHash differ only in this order.
     */
    private fun sha256(vararg parts: ByteArray): ByteArray {
        val d = MessageDigest.getInstance("SHA-256")
        parts.forEach { d.update(it) }
        return d.digest()
    }

    private fun sha1(b: ByteArray): ByteArray = MessageDigest.getInstance("SHA-1").digest(b)

    /** authenticator_hash = sha256(sha1(utf8 user) + sha1(utf8 pass)). */
    fun authHashV2(user: String, pass: String): ByteArray =
        sha256(sha1(user.toByteArray(Charsets.UTF_8)), sha1(pass.toByteArray(Charsets.UTF_8)))

    private fun md5(b: ByteArray): ByteArray = MessageDigest.getInstance("MD5").digest(b)

    /**
     * KLAP version 1 authenticator hash = md5( md5(user) + md5(pass) ).
     */
    fun authHashV1(user: String, pass: String): ByteArray {
        val userMd5 = md5(user.toByteArray(Charsets.UTF_8))
        val passMd5 = md5(pass.toByteArray(Charsets.UTF_8))
        return md5(userMd5 + passMd5)
    }

    /** Server hash: sha256(local + remote + auth). */
    fun serverHash(local: ByteArray, remote: ByteArray, auth: ByteArray): ByteArray =
        sha256(local, remote, auth)

    /** Client hash: sha256(remote + local + auth). */
    fun clientHash(local: ByteArray, remote: ByteArray, auth: ByteArray): ByteArray =
        sha256(remote, local, auth)

    /** Version 1 server hash: sha256(local + auth). */
    fun serverHashV1(local: ByteArray, auth: ByteArray): ByteArray = sha256(local, auth)

    /** Version 1 client hash: sha256(remote + auth). */
    fun clientHashV1(remote: ByteArray, auth: ByteArray): ByteArray = sha256(remote, auth)

    /** Session after a successful handshake. */
    class Session(local: ByteArray, remote: ByteArray, auth: ByteArray) {
        private val key: ByteArray
        private val ivBase: ByteArray // 12 bytes; + 4-byte BE seq = 16-byte IV
        private val sig: ByteArray
        // Readable outside but only changed by encrypt, so one Session's requests never reuse a
        // sequence number until it overflows.
        var seq: Int = 0
            private set

        init {
            // initial iv_seq = last four bytes of sha256(iv + local + remote + auth).
            val fullIv = sha256("iv".toByteArray(Charsets.UTF_8), local, remote, auth)
            // Keeps 16 of the 32 digest bytes, giving an AES-128 key.
            key = sha256("lsk".toByteArray(Charsets.UTF_8), local, remote, auth).copyOf(16)
            ivBase = fullIv.copyOf(12)
            // Reads digest bytes 28 to 31 as a big-endian signed Int, so the starting value may be
            // negative.
            seq = ByteBuffer.wrap(fullIv, 28, 4).int
            sig = sha256("ldk".toByteArray(Charsets.UTF_8), local, remote, auth).copyOf(28)
        }

        private fun seqBytes(s: Int): ByteArray = ByteBuffer.allocate(4).putInt(s).array()

        // Builds a new Cipher for each call; the 16-byte IV is the 12-byte base plus seq as 4
        // big-endian bytes.
        private fun cipher(mode: Int, s: Int): Cipher = Cipher.getInstance("AES/CBC/PKCS5Padding").apply {
            init(mode, SecretKeySpec(key, "AES"), IvParameterSpec(ivBase + seqBytes(s)))
        }

        /** Encrypt a request; returns (new seq, body = signature(32) + ciphertext). */
        fun encrypt(message: String): Pair<Int, ByteArray> {
            // Incremented before use, so the first request uses the initial seq plus 1; past
            // Int.MAX_VALUE it wraps to Int.MIN_VALUE.
            seq += 1
            val ciphertext = cipher(Cipher.ENCRYPT_MODE, seq).doFinal(message.toByteArray(Charsets.UTF_8))
            val seqBytes = seqBytes(seq)
            // signature = sha256(sig + seq + ciphertext); body = that (32) + ciphertext.
            val signature = sha256(sig, seqBytes, ciphertext)
            return seq to (signature + ciphertext)
        }

        fun decrypt(n: Int, reply: ByteArray): String {
            // reply = signature(32) + ciphertext; signature = sha256(sig + seq + ciphertext).
            if (reply.size < 32) throw SecurityException("Reply too short")
            // Bytes 32 onward are the ciphertext, so a 32-byte reply is checked against an empty
            // ciphertext.
            val expected = sha256(sig, seqBytes(n), reply.copyOfRange(32, reply.size))
            // The signature is checked before any decryption, so a reply that fails the check
            // never reaches the cipher.
            if (!MessageDigest.isEqual(expected, reply.copyOf(32))) {
                throw SecurityException("Reply signature mismatch")
            }
            // doFinal throws if the padding is invalid, for example when n differs from the seq
            // the reply was encrypted with.
            val pt = cipher(Cipher.DECRYPT_MODE, n).doFinal(reply, 32, reply.size - 32)
            return String(pt, Charsets.UTF_8)
        }
    }
}
