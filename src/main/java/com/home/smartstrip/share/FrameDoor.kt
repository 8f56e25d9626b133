/*
 * Lazily opens a small HTTP server on the loopback interface and hands out frame addresses that
 * carry a per-run key, answering each connection on its own daemon thread. Both url and sealedUrl
 * start the server through door() on first use, and sealedUrl also records the hash-to-address
 * entry that serve looks up later. serve relays a frame from Sealed.call for /pi/ paths, or asks
 * the household through Outside.ask for /cam/ paths, and say writes every reply.
 */
package com.home.smartstrip.share

import com.home.smartstrip.driver.Sealed
import java.io.OutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.security.MessageDigest
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import kotlin.concurrent.thread

/**
 * Serves camera frames on a loopback port, under a per-run random key, so a browser can load them
 * from a plain local address.
 */
object FrameDoor {
    /**
     * Every served path must contain this key; a path without it matches neither pattern and gets
     * a 404.
     */
    private val key = Wire.newId()
    @Volatile private var server: ServerSocket? = null
    /** Short hash token -> sealed Pi camera address. */
    private val sealedPlaces = ConcurrentHashMap<String, String>()

    /** Local address for one household camera's latest frame. */
    fun url(cameraId: Long): String =
        "http://127.0.0.1:${door().localPort}/$key/cam/$cameraId.jpg"

    /** Stable address for one sealed Pi camera's latest frame. */
    fun sealedUrl(address: String): String {
        // The first 8 digest bytes become 16 lowercase hex characters, so one address always maps
        // to the same path in a run.
        val digest = MessageDigest.getInstance("SHA-256")
            .digest(address.toByteArray(Charsets.UTF_8))
            .take(8)
            .joinToString("") { "%02x".format(it) }
        sealedPlaces[digest] = address
        return "http://127.0.0.1:${door().localPort}/$key/pi/$digest.jpg"
    }

    /**
     * Synchronized so that two first callers cannot open two sockets, since server is only
     * assigned inside this lock.
     */
    @Synchronized
    private fun door(): ServerSocket {
        val found = server
        if (found != null) return found
        // Port 0 lets the system pick a free port, with a backlog of 16.
        val made = ServerSocket(0, 16, InetAddress.getLoopbackAddress())
        server = made
        thread(isDaemon = true, name = "tank-frame-door") {
            while (!made.isClosed) {
                val client = try {
                    made.accept()
                } catch (e: Exception) {
                    // accept throws once the socket is closed, which ends this loop.
                    break
                }
                thread(isDaemon = true, name = "tank-frame") {
                    // use closes the client after serving, and runCatching keeps a failed request
                    // from affecting other threads.
                    client.use { runCatching { serve(it) } }
                }
            }
        }
        return made
    }

    private fun serve(socket: Socket) {
        // A client that never sends a request line fails after 30 seconds instead of holding its
        // thread forever.
        socket.soTimeout = 30_000
        val request = socket.getInputStream()
            .bufferedReader(Charsets.UTF_8)
            .readLine()
            .orEmpty()
        // For example, "GET /k/cam/7.jpg?t=1 HTTP/1.1" gives "/k/cam/7.jpg", while an empty line
        // gives "".
        val path = request.split(' ').getOrNull(1).orEmpty().substringBefore('?')
        val cameraId = Regex("""^/$key/cam/(\d+)\.jpg$""")
            .find(path)
            ?.groupValues
            ?.get(1)
            ?.toLongOrNull()
        val household = OutsideRoute.household
        val out = socket.getOutputStream()

        // Sealed Pi cameras are fetched here and relayed to the browser.
        val sealedDigest = Regex("""^/$key/pi/([0-9a-f]+)\.jpg$""")
            .find(path)?.groupValues?.get(1)
        // An unregistered hash gives null and falls through to the camera check, which answers
        // 404.
        val sealedAddress = sealedDigest?.let(sealedPlaces::get)
        if (sealedAddress != null) {
            try {
                val shot = Sealed.call("GET", sealedAddress)
                if (shot.code == 200) {
                    say(out, "200 OK", "image/jpeg", shot.bytes)
                } else {
                    say(out, "503 Service Unavailable", "text/plain", "No picture from the tank".toByteArray(Charsets.UTF_8))
                }
            } catch (e: Exception) {
                say(
                    out,
                    "503 Service Unavailable",
                    "text/plain",
                    (e.message ?: "No picture from the tank").toByteArray(Charsets.UTF_8),
                )
            }
            return
        }

        // Reached when the path matched neither form, or when no household is set.
        if (cameraId == null || household == null) {
            say(out, "404 Not Found", "text/plain", "No such camera".toByteArray(Charsets.UTF_8))
            return
        }

        // Household cameras: ask home for one frame, delivered base64-encoded.
        try {
            val asked = Outside.ask(household, Outside.Ask("frame", cameraId))
            val picture = Base64.getDecoder().decode(asked.picture)
            say(out, "200 OK", "image/jpeg", picture)
        } catch (e: Exception) {
            say(out, "503 Service Unavailable", "text/plain", (e.message ?: "No picture from home").toByteArray(Charsets.UTF_8))
        }
    }

    private fun say(out: OutputStream, status: String, type: String, body: ByteArray) {
        val head = buildString {
            append("HTTP/1.1 ").append(status).append("\r\n")
            append("Content-Type: ").append(type).append("\r\n")
            append("Content-Length: ").append(body.size).append("\r\n")
            append("Cache-Control: no-store\r\n")
            append("Connection: close\r\n\r\n")
        }.toByteArray(Charsets.UTF_8)
        out.write(head)
        out.write(body)
        out.flush()
    }
}
