/*
 * Wraps HttpURLConnection for the device drivers. open sets timeouts, redirects and headers. get,
 * post, send and digestSend then set the method, write any body, and pass the connection to read.
 * read returns a 2xx body, turns any other status into a DriverException, and always disconnects.
 * readCapped limits each reply by size and elapsed time. Digest is a two-step exchange: digestSend
 * makes a plain request, and only on a 401 Digest challenge does it answer once with a header
 * built by digestAuth.
 */
package com.home.smartstrip.driver

import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.Base64

/** The plumbing every http driver leans on: URLConnection, basic auth,
 *  challenge-response digest auth, timeouts, and one error convention. */
object Http {
    /** Normalise a host field: trim, drop trailing slashes, assume
     *  [defaultScheme] when no scheme is given. */
    fun baseUrl(host: String, defaultScheme: String = "http"): String {
        val h = host.trim().trimEnd('/')
        return if (h.startsWith("http://") || h.startsWith("https://")) h else "$defaultScheme://$h"
    }

    /** Escape a value for a query parameter (URLEncoder + '+' → '%20'). */
    fun enc(s: String): String = java.net.URLEncoder.encode(s, "UTF-8").replace("+", "%20")

    /**
     * The pair is encoded as UTF-8 and then Base64; user "a" and pass "b" give "Basic YTpi".
     */
    fun basicAuth(user: String, pass: String): String =
        "Basic " + Base64.getEncoder().encodeToString("$user:$pass".toByteArray())

    /** GET a document, following redirects. Throws [DriverException] on
     *  non-2xx; network/timeout errors propagate as their own type. */
    fun get(url: String, headers: Map<String, String> = emptyMap(), timeoutMs: Int = 5000): String {
        // open only configures the connection; the request goes out when read asks for
        // responseCode.
        val conn = open(url, headers, timeoutMs)
        return read(conn)
    }

    /** POST a text body and return the response document. */
    fun post(url: String, body: String, headers: Map<String, String> = emptyMap(),
             contentType: String = "application/json", timeoutMs: Int = 5000): String {
        val conn = open(url, headers, timeoutMs)
        conn.requestMethod = "POST"
        conn.doOutput = true
        conn.setRequestProperty("Content-Type", contentType)
        // Writing commits the request, so the method, doOutput and Content-Type must all be set
        // before this call.
        write(conn, body)
        return read(conn)
    }

    /** Stream a body into the request, disconnecting the connection if the write
     *  fails. */
    private fun write(conn: HttpURLConnection, body: String) {
        // use closes the stream after the write; on failure the disconnect here is the only one,
        // because read never runs.
        try { conn.outputStream.use { it.write(body.toByteArray()) } }
        catch (e: Exception) { conn.disconnect(); throw e }
    }

    /**
     * Creates the connection without connecting; the read timeout defaults to the connect timeout.
     */
    fun open(url: String, headers: Map<String, String> = emptyMap(), timeoutMs: Int = 5000,
             readTimeoutMs: Int = timeoutMs): HttpURLConnection =
        (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = timeoutMs
            readTimeout = readTimeoutMs
            instanceFollowRedirects = true
            headers.forEach { (k, v) -> setRequestProperty(k, v) }
        }

    private fun read(conn: HttpURLConnection): String {
        try {
            // Asking for the code sends the request if it has not gone out yet, and network errors
            // surface here; the finally block still disconnects.
            val code = conn.responseCode
            // For non-2xx replies the body comes from errorStream, which may be null; orEmpty then
            // yields "".
            val body = (if (code in 200..299) conn.inputStream else conn.errorStream)
                ?.use { it.readCapped() }
                .orEmpty()
            return when (code) {
                in 200..299 -> body
                401, 403 -> throw DriverException("Not authorised (HTTP $code) - check the username/password or token")
                else -> throw DriverException("HTTP $code from ${conn.url.host}: ${body.take(120)}")
            }
        } finally {
            conn.disconnect()
        }
    }

    /** Read at most 512 KiB, bounded by bytes AND wall time; exceeding either
     *  throws a [DriverException]. */
    private fun InputStream.readCapped(maxBytes: Int = 512 * 1024, maxMs: Long = 8_000): String {
        val bos = java.io.ByteArrayOutputStream()
        val buf = ByteArray(8192)
        // The deadline is checked only after a read returns, so a single blocked read is bounded
        // by the connection's readTimeout, not by maxMs.
        val deadline = System.currentTimeMillis() + maxMs
        while (true) {
            val n = read(buf)
            if (n < 0) break
            bos.write(buf, 0, n)
            // The check follows each write, so exactly 524288 bytes pass but 524289 throw.
            if (bos.size() > maxBytes || System.currentTimeMillis() > deadline)
                throw DriverException("Reply was not a device status page")
        }
        return bos.toString("UTF-8")
    }

    /** Any method, optional body, document back. */
    fun send(method: String, url: String, body: String? = null,
             headers: Map<String, String> = emptyMap(),
             contentType: String = "application/json", timeoutMs: Int = 8000): String {
        val conn = open(url, headers, timeoutMs)
        conn.requestMethod = method
        // A null body opens no output stream; an empty string still sets doOutput and
        // Content-Type.
        if (body != null) {
            conn.doOutput = true
            conn.setRequestProperty("Content-Type", contentType)
            write(conn, body)
        }
        return read(conn)
    }

    /* -------------------------------------------------------------------- *
     * HTTP Digest (qop=auth), MD5 and SHA-256. */

    /** The value of a `challenge` parameter: `name="…"`/`name=…` → value. */
    private fun digestAuthPart(challenge: String, name: String): String? {
        // Group 2 holds a quoted value and group 3 a bare token ending at a comma or whitespace;
        // the first match wins. Example: in `realm="Home", nonce=abc`, "nonce" yields "abc".
        val m = Regex("$name\\s*=\\s*(\"([^\"]*)\"|([^,\\s]+))", RegexOption.IGNORE_CASE).find(challenge)
        return m?.let { it.groupValues[2].ifEmpty { it.groupValues[3] } }
    }

    /**
     * Lowercase hex with two characters per byte, so MD5 gives 32 characters and SHA-256 gives 64.
     */
    private fun hex(algorithm: String, s: String): String =
        java.security.MessageDigest.getInstance(algorithm)
            .digest(s.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }

    /** One `Authorization` value answering a Digest [challenge] for [method] on
     *  [uri]. Supports MD5 and SHA-256, always `qop=auth`. */
    fun digestAuth(challenge: String, method: String, uri: String,
                   user: String, pass: String,
                   cnonce: String = java.util.UUID.randomUUID().toString().replace("-", "")): String {
        val realm = digestAuthPart(challenge, "realm").orEmpty()
        val nonce = digestAuthPart(challenge, "nonce").orEmpty()
        val named = digestAuthPart(challenge, "algorithm") ?: "MD5"
        // Any name starting with SHA-256, in any case, hashes with SHA-256; every other name, or a
        // missing one, uses MD5. The header echoes the name as received.
        val std = if (named.startsWith("SHA-256", true)) "SHA-256" else "MD5"
        val ha1 = hex(std, "$user:$realm:$pass")
        val ha2 = hex(std, "$method:$uri")
        val nc = "00000001"
        // response = H(HA1:nonce:nc:cnonce:auth:HA2), with HA1 = H(user:realm:pass) and HA2 =
        // H(method:uri).
        val response = hex(std, "$ha1:$nonce:$nc:$cnonce:auth:$ha2")
        val opaque = digestAuthPart(challenge, "opaque")?.let { ", opaque=\"$it\"" } ?: ""
        return "Digest username=\"$user\", realm=\"$realm\", nonce=\"$nonce\", uri=\"$uri\", " +
               "response=\"$response\", qop=auth, nc=$nc, cnonce=\"$cnonce\", algorithm=$named$opaque"
    }

    /** Send [method]+[body] with HTTP Digest handled: a plain send first, and only
     *  on a 401 `Digest` challenge a single retry answered with `Authorization`.
     *  Any other reply is read as is. */
    fun digestSend(method: String, url: String, body: String?,
                   user: String, pass: String, timeoutMs: Int = 5000): String {
        // Each attempt opens a fresh connection and rewrites the body, since a connection cannot
        // be resent once its response is read.
        fun attempt(auth: String?): HttpURLConnection {
            val headers = if (auth != null) mapOf("Authorization" to auth) else emptyMap()
            val conn = open(url, headers, timeoutMs)
            conn.requestMethod = method
            if (body != null) { conn.doOutput = true
                conn.setRequestProperty("Content-Type", "application/json")
                write(conn, body) }
            return conn
        }
        val first = attempt(null)
        val challenge = try {
            // A non-401 reply goes straight to read, which handles success, errors and
            // disconnection.
            if (first.responseCode != 401) return read(first)
            // When several WWW-Authenticate values are present, for example Basic and Digest, the
            // first one starting with Digest is used.
            first.headerFields.entries
                .filter { it.key.equals("WWW-Authenticate", true) }
                .flatMap { it.value }
                .firstOrNull { it.trim().startsWith("Digest", true) }
        } catch (e: Exception) {
            first.disconnect()
            throw e
        }
        // The 401 body is never read: close its stream before disconnecting.
        first.errorStream?.close()
        first.disconnect()
        if (challenge == null || pass.isBlank())
            // A blank password fails here without a retry, even when a challenge was offered.
            throw DriverException("This device needs its password")
        val u = URL(url)
        val uri = u.path.ifEmpty { "/" } + (u.query?.let { "?$it" } ?: "")
        // The retry also goes through read, so a second 401 becomes the "Not authorised"
        // DriverException.
        return read(attempt(digestAuth(challenge, method, uri, user, pass)))
    }

    /** Encode each path segment (spaces in file names work). */
    fun encPath(s: String): String = s.split('/').joinToString("/") { enc(it) }
}
