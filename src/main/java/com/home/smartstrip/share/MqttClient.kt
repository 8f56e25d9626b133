/*
 * Keeps one MQTT session with a broker for sending commands and receiving messages. connect() does
 * the handshake, re-sends every remembered subscription and starts a daemon reader thread,
 * listen(), which hands each PUBLISH to onMessage and sends pings. publish() and subscribe() go
 * through the synchronized write(), which tears the session down when a write fails. Nothing in
 * this class reconnects, so after a drop the caller must call connect() again.
 */
package com.home.smartstrip.share

import com.home.smartstrip.driver.DriverException
import java.io.DataInputStream
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketTimeoutException
import kotlin.concurrent.thread

/**
 * A small, dependency-free MQTT client over a plain socket (no TLS).
 *
 * The session's reader thread hands every PUBLISH it receives to
 * [onMessage] and also carries the keep-alive ping, so the socket's read
 * timeout cannot strand the session on a quiet link. [publish] while
 * disconnected fails with a [DriverException].
 */
class MqttClient(
    broker: String,
    private val user: String,
    private val pass: String,
    private val onMessage: (topic: String, payload: String) -> Unit,
) {
    private val address = broker.removePrefix("mqtt://").removePrefix("tcp://").trim().trimEnd('/')
    val host = address.substringBeforeLast(':', address)
    val port = address.substringAfterLast(':', "").toIntOrNull() ?: 1883

    @Volatile private var socket: Socket? = null
    @Volatile private var out: OutputStream? = null
    private val topics = linkedSetOf<String>()
    private var nextId = 1

    val alive: Boolean get() = socket?.let { !it.isClosed && it.isConnected } ?: false

    /**
     * (Re)open the conversation: CONNECT/CONNACK, re-SUBSCRIBE every topic
     * remembered so far, then start the reader thread. Throws
     * [DriverException] with a plain reason on anything but a clean
     * acceptance.
     */
    @Synchronized
    fun connect() {
        // Drops any previous session first; closing its socket makes the old reader thread's
        // blocked read fail, so that thread ends.
        close()
        val s = Socket()
        try {
            s.connect(InetSocketAddress(host, port), 6000)
            s.soTimeout = 8000
            val o = s.getOutputStream()
            val i = DataInputStream(s.getInputStream().buffered())
            o.write(Mqtt.connect("tankside-" + Wire.newId(), user, pass, 60))
            o.flush()
            val ack = Mqtt.read(i)
            // 2 = CONNACK
            if (ack.type != 2 || ack.body.size < 2) {
                throw DriverException("The broker did not answer like an MQTT broker")
            }
            // The second CONNACK byte is the return code; in MQTT 3.1.1, 4 and 5 mean bad
            // credentials or not authorized, so both get the credentials message.
            if (ack.body[1] != 0.toByte()) {
                throw DriverException(
                    if (ack.body[1] in 4..5) "The broker refused the username or password"
                    else "The broker refused the connection (code ${ack.body[1]})"
                )
            }
            s.soTimeout = 20000
            // The fields are set only after acceptance, so alive stays false and publish() keeps
            // failing until the handshake succeeds.
            socket = s
            out = o
            // Re-sends every remembered subscription, each with a fresh packet id.
            topics.forEach { t -> o.write(Mqtt.subscribe(id(), t)) }
            o.flush()
            thread(isDaemon = true, name = "tank-mqtt-switch") { listen(s, i) }
        } catch (e: Exception) {
            runCatching { s.close() }
            throw e
        }
    }

    /**
     * Cycles through 1..65535 and never returns 0: with nextId at 65535 it returns 65535, and the
     * next call returns 1.
     */
    private fun id(): Int {
        val v = nextId
        nextId = if (nextId >= 0xFFFF) 1 else nextId + 1
        return v
    }

    private fun listen(s: Socket, i: DataInputStream) {
        var lastPing = System.currentTimeMillis()
        try {
            while (!s.isClosed) {
                val packet = try {
                    Mqtt.read(i)
                } catch (_: SocketTimeoutException) {
                    null
                }
                // 3 = PUBLISH
                if (packet != null && packet.type == 3) {
                    runCatching { onMessage(Mqtt.topic(packet), Mqtt.payload(packet)) }
                }
                // Checked after every read or timeout; with 20 s timeouts and no traffic, the
                // checks fall at about 20, 40 and 60 s, so a ping goes out roughly once a minute.
                // Other writes do not move lastPing.
                if (System.currentTimeMillis() - lastPing > 40_000) {
                    // PINGREQ
                    write(byteArrayOf(0xC0.toByte(), 0))
                    lastPing = System.currentTimeMillis()
                }
            }
        } catch (_: Exception) {
            // the session is over; the socket is closed below
        } finally {
            runCatching { s.close() }
        }
    }

    @Synchronized
    private fun write(bytes: ByteArray) {
        // Null after close(), and a session whose socket the reader closed is dead too, so
        // publishing or pinging without a session fails here.
        val o = out?.takeIf { alive } ?: throw DriverException("Not connected to the broker")
        try {
            o.write(bytes); o.flush()
        } catch (e: Exception) {
            close()
            throw e
        }
    }

    /** Subscribe now and on every reconnect that follows. */
    @Synchronized
    fun subscribe(topic: String) {
        // Remembers the topic for later reconnects. A topic already in the set is not sent again,
        // and one added while disconnected goes out on the next connect().
        if (topics.add(topic) && alive) write(Mqtt.subscribe(id(), topic))
    }

    /** Publish one command. */
    fun publish(topic: String, payload: String, retain: Boolean = false) {
        write(Mqtt.publish(topic, payload, retain))
    }

    @Synchronized
    fun close() {
        // Nothing to do without a session. The DISCONNECT is best effort because the link may
        // already be broken.
        val s = socket ?: return
        // DISCONNECT
        runCatching { out?.write(byteArrayOf(0xE0.toByte(), 0)); out?.flush() }
        runCatching { s.close() }
        socket = null
        out = null
    }
}
