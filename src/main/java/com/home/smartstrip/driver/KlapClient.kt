/*
 * Sends text commands to one device over HTTP through an encrypted session set up by a two-step
 * handshake. request takes the mutex and moves to an IO thread. It then reuses the stored session
 * or runs handshake, encrypts the message, sends it through post and decrypts the reply. post and
 * handshake share the cookie: post keeps any TP_SESSIONID the device sets and sends it back on
 * later calls, and handshake clears it first.
 */
package com.home.smartstrip.driver

import java.net.HttpURLConnection
import java.net.URL
import java.security.SecureRandom
import java.util.Arrays

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/** Talks the KLAP wire protocol to one newer-firmware TP-Link device, keeping
 *  its session alive across commands so the handshake isn't re-run each time. */
internal class KlapClient(private val host: String, private val user: String, private val pass: String) {
    private val lock = Mutex()
    /**
     * Null means the next request attempt runs handshake before sending.
     */
    private var session: Klap.Session? = null
    private var cookie: String? = null  // TP_SESSIONID session cookie

    /** Shared transport used by the handshake and by [request]. */
    internal fun post(path: String, body: ByteArray): Pair<Int, ByteArray> {
        val c = URL("http://$host/app/$path").openConnection() as HttpURLConnection
        try {
            c.connectTimeout = 5_000; c.readTimeout = 5_000
            c.requestMethod = "POST"; c.doOutput = true
            c.setRequestProperty("Content-Type", "application/octet-stream")
            // Sending the cookie back ties this request to the session that handshake set up.
            cookie?.let { c.setRequestProperty("Cookie", it) }
            c.outputStream.use { it.write(body) }
            val code = c.responseCode
            // Keeps only the name=value part of the first TP_SESSIONID cookie. If the response
            // sets none, the stored cookie stays as it was.
            c.headerFields.entries
                .filter { it.key.equals("Set-Cookie", ignoreCase = true) }
                .flatMap { it.value }
                .map { it.substringBefore(';').trim() }
                .firstOrNull { it.startsWith("TP_SESSIONID") }
                ?.let { cookie = it }
            // For non-2xx codes the error stream can be null, and then the body is empty.
            val bytes = (if (code in 200..299) c.inputStream else c.errorStream)?.use { it.readBytes() } ?: ByteArray(0)
            return code to bytes
        } finally { c.disconnect() }
    }

    /** Runs the two-step handshake. Tries the v2 auth hash first, then v1.
     *  Throws [DriverException] if the device doesn't speak KLAP or the
     *  credentials don't match. */
    internal fun handshake(): Klap.Session {
        cookie = null // a fresh handshake gets a fresh session cookie
        // Fresh random 16-byte seed for each handshake, sent as the handshake1 body.
        val local = ByteArray(16).also { SecureRandom().nextBytes(it) }
        val (code, reply) = post("handshake1", local)
        // The reply must hold the device's 16-byte seed followed by its 32-byte hash, so at least
        // 48 bytes.
        if (code == 200 && reply.size >= 48) {
            val remote = reply.copyOfRange(0, 16)
            val serverHash = reply.copyOfRange(16, 48)
            // Pick whichever scheme the device's proof matches; version 1 hashes the local seed
            // alone.
            val v1 = Klap.authHashV1(user, pass)
            val auth = listOf(Klap.authHashV2(user, pass), v1)
                .firstOrNull { Arrays.equals(if (it === v1) Klap.serverHashV1(local, it) else Klap.serverHash(local, remote, it), serverHash) }
                ?: throw DriverException("The TP-Link email or password doesn't match this device")
            // Only the status code of handshake2 is checked, and its body is ignored.
            val (hsCode, _) = post("handshake2", if (auth === v1) Klap.clientHashV1(remote, auth) else Klap.clientHash(local, remote, auth))
            if (hsCode == 200) return Klap.Session(local, remote, auth)
            throw DriverException("The device refused to finish signing in")
        }
        throw DriverException("This device doesn't speak TP-Link's newer protocol (it answered $code)")
    }

    // Blocking I/O runs off the main thread; the mutex serializes commands over
    // the single session. A failed attempt drops the session and retries once
    // with a fresh handshake.
    suspend fun request(message: String): String = lock.withLock {
        withContext(Dispatchers.IO) {
            try {
                var lastError: DriverException? = null
                repeat(2) {
                    val s = session ?: handshake().also { session = it }
                    val (seq, body) = s.encrypt(message)
                    val (code, resp) = post("request?seq=$seq", body)
                    // A reply of 32 bytes or fewer counts as a failure, even with status 200.
                    if (code == 200 && resp.size > 32) {
                        return@withContext s.decrypt(seq, resp)
                    }
                    // Clearing the session makes the second pass handshake again. After two failed
                    // passes, the last status is reported.
                    session = null
                    lastError = DriverException("The device answered $code")
                }
                throw lastError ?: DriverException("The device is not answering")
            } catch (e: DriverException) {
                // A DriverException, including one from handshake, ends the loop at once without a
                // retry and keeps its own message.
                throw e
            } catch (e: Exception) {
                // Timeouts and other I/O errors also drop the session and are wrapped with the
                // host.
                session = null
                throw DriverException("TP-Link device at $host not responding (${e.message ?: e.javaClass.simpleName})", e)
            }
        }
    }
}
