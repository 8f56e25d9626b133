/*
 * Keeps one MQTT subscription open on a daemon thread and turns incoming payloads into a Climatic
 * stored in latest. start() launches a loop that runs session(). When a session fails, the loop
 * records the reason in error; after any session ends, it waits 15 s and tries again. stop()
 * clears running and closes the socket to end a blocked read. Within a session, NetSensors.extract
 * parses each PUBLISH payload, and the result is merged with the previous reading.
 */
package com.home.smartstrip.share

import com.home.smartstrip.driver.DriverException
import java.io.DataInputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketTimeoutException
import kotlin.concurrent.thread

/**
 * A threaded MQTT listener over the same dependency-free socket style as
 * [MqttClient] (plain socket, no TLS). It holds one connection, subscribes
 * to the topic in the spec's second URL, and keeps the most recent usable
 * [Climatic] it has seen; [latest] is null until the first message
 * arrives. If the link drops it reconnects after a pause. A value missing
 * from a message is taken from the previous reading only while that
 * reading is younger than 30 minutes.
 */
class MqttListener(private val spec: NetSpec) {

    @Volatile var latest: Climatic? = null
        private set

    @Volatile var error: String? = null
        private set

    @Volatile private var running = false
    @Volatile private var socket: Socket? = null

    /** Begin the connect/subscribe/reconnect loop on a background thread. */
    fun start() {
        if (running) return
        running = true
        thread(isDaemon = true, name = "tank-mqtt") {
            while (running) {
                try {
                    session()
                } catch (e: Exception) {
                    // Failures after stop() are not reported, since stop() closing the socket
                    // makes the read throw.
                    if (running) error = e.message ?: e.javaClass.simpleName
                }
                if (running) Thread.sleep(15_000) // breathe before reconnecting
            }
        }
    }

    fun stop() {
        running = false
        // Closing the socket wakes the session's blocked read. The loop thread may still finish a
        // 15 s sleep before it sees running is false.
        runCatching { socket?.close() }
    }

    private fun session() {
        val address = spec.url.removePrefix("mqtt://").removePrefix("tcp://").trim().trimEnd('/')
        val host = address.substringBeforeLast(':', address)
        val port = address.substringAfterLast(':', "").toIntOrNull() ?: 1883
        // The socket is stored before connecting, so stop() can close it even mid-connect; use
        // closes it whenever session() returns or throws.
        Socket().apply { socket = this }.use { s ->
            s.connect(InetSocketAddress(host, port), 6000)
            // Long timeout only for the CONNACK wait; it is shortened to 20 s once the session is
            // running.
            s.soTimeout = 90_000
            val out = s.getOutputStream()
            val inp = DataInputStream(s.getInputStream().buffered())
            out.write(Mqtt.connect("tankside-" + Wire.newId(), spec.user, spec.secret, 60))
            out.flush()
            val ack = Mqtt.read(inp)
            // 2 = CONNACK
            if (ack.type != 2 || ack.body.size < 2) {
                throw DriverException("The broker did not answer like an MQTT broker")
            }
            if (ack.body[1] != 0.toByte()) {
                throw DriverException(
                    if (ack.body[1] in 4..5) "The broker refused the username or password"
                    else "The broker refused the connection (code ${ack.body[1]})"
                )
            }
            // A fixed packet id 1 serves because each connection sends only this one SUBSCRIBE,
            // for the topic in url2.
            out.write(Mqtt.subscribe(1, spec.url2.trim()))
            out.flush()
            error = null
            var lastPing = System.currentTimeMillis()
            s.soTimeout = 20_000
            while (running) {
                // The read times out every 20 s with nothing to say. Treat
                // it as an empty pass, send a keep-alive when due, and read
                // again.
                val packet = try {
                    Mqtt.read(inp)
                } catch (_: SocketTimeoutException) {
                    null
                }
                // 3 = PUBLISH
                if (packet != null && packet.type == 3) {
                    val text = Mqtt.payload(packet)
                    // A payload that extract cannot parse is dropped, and latest stays as it was.
                    runCatching { NetSensors.extract(text, spec) }.getOrNull()?.also { reading ->
                        val old = latest?.takeIf { System.currentTimeMillis() - it.at < 30 * 60_000L }
                        val mergedT = reading.tempC ?: old?.tempC
                        val mergedH = reading.humidity ?: old?.humidity
                        // A reading with neither value leaves latest unchanged rather than erasing
                        // it.
                        if (reading.tempC != null || reading.humidity != null) {
                            latest = Climatic(mergedT, mergedH)
                        }
                    }
                }
                if (System.currentTimeMillis() - lastPing > 40_000) {
                    // PINGREQ
                    out.write(byteArrayOf(0xC0.toByte(), 0)); out.flush()
                    lastPing = System.currentTimeMillis()
                }
            }
            // DISCONNECT
            runCatching { out.write(byteArrayOf(0xE0.toByte(), 0)); out.flush() }
        }
    }
}
