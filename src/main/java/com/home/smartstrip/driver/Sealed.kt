/*
 * Sends a driver request through a relay as an encrypted box instead of calling the tank directly.
 * call takes the key from the address fragment and the relay place from the part before it. It
 * seals a JSON envelope holding the method, path, cookie, body, time and a fresh id, and POSTs it
 * to <place>/sealed. A 200 answer is opened with the same key, must echo the id, and is unpacked
 * into a Reply, while any other status is returned raw.
 */
package com.home.smartstrip.driver

import com.home.smartstrip.share.Wire
import java.net.HttpURLConnection
import java.net.URL
import java.util.Base64
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.put

/**
 * Sealed transport.
 *
 * The 256-bit key rides the fragment of the address, and requests travel as sealed
 * boxes POSTed to `<place>/t/<id>/sealed`; the answer comes back sealed with the same key.
 */
object Sealed {

    /** An address is sealed when it carries a `#key` fragment. */
    fun isSealed(url: String) = url.contains('#')

    /** The same place and `#key`, at another path. */
    fun at(address: String, path: String): String {
        val place = address.substringBefore('#').trimEnd('/')
        val frag = if (address.contains('#')) "#${address.substringAfter('#')}" else ""
        return place + path + frag
    }

    class Reply(val code: Int, val bytes: ByteArray, val cookies: List<String>)

    /** `<place>/t/<id>` with a 32-hex path id, then an optional path. */
    private val PLACE = Regex("^(https://[^/#?]+(?:/[^#?]*?)?/t/[0-9a-f]{32})(/[^#]*)?$")

    fun call(
        method: String, url: String, body: String? = null,
        headers: Map<String, String> = emptyMap(), timeoutMs: Int = 12_000,
    ): Reply {
        /* The fragment must decode to a 32-byte key, or the address is unusable. */
        val key = runCatching { Base64.getUrlDecoder().decode(url.substringAfter('#')) }.getOrNull()
            ?.takeIf { it.size == 32 }
            ?: throw DriverException(
                "This tank's outside address is damaged. " +
                    "Switch \"Away from home\" off and on again at home.")
        /**
         * Only https places ending in /t/ and 32 lowercase hex digits match; group 1 is that
         * prefix and group 2 is the remaining path, if any.
         */
        val place = PLACE.find(url.substringBefore('#'))
            ?: throw DriverException("This tank's outside address is damaged. " +
                "Switch \"Away from home\" off and on again at home.")
        val msgid = Wire.newId() + Wire.newId()

        /* The request itself, session cookie included, travels inside the sealed box. */
        val ask = buildJsonObject {
            put("m", method)
            val p = place.groupValues[2]
            // The inner path defaults to "/" when the address carries none.
            put("p", if (p.isEmpty()) "/" else p)
            // A Cookie header wins over X-Tank-Session, and with neither an empty string is sent.
            put("c", headers["Cookie"] ?: headers["X-Tank-Session"] ?: "")
            if (body != null) put("b", body)
            put("t", System.currentTimeMillis())
            put("n", msgid)
        }
        /**
         * The outer URL is always the place plus /sealed, so the real path travels only inside the
         * box.
         */
        val c = URL("${place.groupValues[1]}/sealed").openConnection() as HttpURLConnection
        try {
            c.requestMethod = "POST"
            c.doOutput = true
            // Redirects are not followed, so a 3xx comes back as a raw non-200 Reply.
            c.instanceFollowRedirects = false
            c.connectTimeout = 8_000
            // A caller timeout below 12 seconds is raised to 12 seconds.
            c.readTimeout = maxOf(timeoutMs, 12_000)
            c.setRequestProperty("Content-Type", "application/octet-stream")
            c.outputStream.use {
                it.write(Wire.seal(key, ask.toString().toByteArray(Charsets.UTF_8)))
            }
            val code = c.responseCode
            if (code != 200) {
                /* A non-200 answer is handed back raw for the caller to translate. */
                val err = c.errorStream?.use { it.readBytes() } ?: ByteArray(0)
                // The error body is not opened and the Reply carries no cookies.
                return Reply(code, err, emptyList())
            }
            val raw = c.inputStream.use { it.readBytes() }
            val reply = Wire.open(key, raw)
                ?: throw DriverException("The answer from the tank could not be read.")
            val obj = runCatching { Wire.json.parseToJsonElement(String(reply, Charsets.UTF_8)) as JsonObject }
                .getOrNull() ?: throw DriverException("The answer from the tank could not be read.")
            /* The answer must name this request's id. */
            if ((obj["re"] as? JsonPrimitive)?.contentOrNull != msgid)
                throw DriverException("The answer from the tank was not for this request.")
            // A missing or non-integer status becomes 502.
            val status = (obj["status"] as? JsonPrimitive)?.intOrNull ?: 502
            // A missing or undecodable body gives an empty array rather than an error.
            val bytes = runCatching {
                Base64.getDecoder().decode((obj["body"] as? JsonPrimitive)?.contentOrNull ?: "")
            }.getOrDefault(ByteArray(0))
            val cookies = (obj["cookies"] as? JsonArray)
                ?.mapNotNull { (it as? JsonPrimitive)?.contentOrNull }.orEmpty()
            return Reply(status, bytes, cookies)
        } finally {
            // This runs on every path, including the throws above.
            c.disconnect()
        }
    }
}
