/*
 * Takes one still frame from a tank camera: a plain snapshot address is fetched as it is, anything
 * else is asked over ONVIF for its snapshot addresses. The bridge sets how ONVIF is asked and how
 * a frame is shrunk before it travels.
 */
package com.home.smartstrip.share

import com.home.smartstrip.driver.Http

object CameraFrames {
    /** A frame could not be had; the message says why, for the phone. */
    class NoPicture(message: String) : Exception(message)

    /** (host or service URL, user, password) → snapshot addresses. */
    @Volatile var onvifSnapshots: (String, String, String) -> List<String> = { _, _, _ -> emptyList() }
    @Volatile var shrink: (ByteArray) -> ByteArray = { it }

    fun grab(url: String, user: String, pass: String): ByteArray {
        val plain = url.startsWith("http") && !url.contains("/onvif/")
        val addresses = if (plain) listOf(url) else try {
            onvifSnapshots(url, user, pass)
        } catch (e: Exception) {
            throw NoPicture(e.message ?: "The camera did not answer")
        }
        if (addresses.isEmpty()) throw NoPicture("The camera offers no snapshot")
        var last: Exception? = null
        for (a in addresses) {
            try {
                return shrink(fetch(a, user, pass))
            } catch (e: NoPicture) {
                last = e
            }
        }
        throw last ?: NoPicture("The camera did not answer")
    }

    private fun fetch(address: String, user: String, pass: String): ByteArray {
        val c = Http.open(address, if (user.isBlank()) emptyMap() else mapOf("Authorization" to Http.basicAuth(user, pass)), 5_000, 10_000)
        try {
            val code = c.responseCode
            if (code == 401) throw NoPicture("The camera refused the user name or password")
            if (code !in 200..299) throw NoPicture("The camera answered $code")
            val bytes = c.inputStream.use { it.readBytes() }
            if (bytes.size < 3 || bytes[0] != 0xFF.toByte() || bytes[1] != 0xD8.toByte())
                throw NoPicture("The camera did not send a picture")
            return bytes
        } catch (e: java.io.IOException) {
            throw NoPicture("The camera is not answering")
        } finally {
            c.disconnect()
        }
    }
}
