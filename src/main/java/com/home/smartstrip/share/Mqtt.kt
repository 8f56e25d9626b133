/*
 * Builds MQTT 3.1.1 packets as byte arrays and parses incoming ones from a stream. The connect,
 * subscribe and publish builders assemble a body from length-prefixed strings and raw bytes, then
 * pass it to frame, which adds the fixed header and remaining length. The read method returns one
 * whole packet. The topic and payload methods then take apart a PUBLISH body, so they should only
 * be called for type 3 packets.
 */
package com.home.smartstrip.share

import com.home.smartstrip.driver.DriverException
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.IOException

/**
 * Minimal MQTT v3.1.1 packet encoding and decoding: CONNECT, SUBSCRIBE and
 * PUBLISH, at QoS 0 on the sending side.
 */
object Mqtt {

    /**
     * The type is the upper nibble of the first byte and the flags are the lower nibble; the body
     * is everything after the remaining length.
     */
    class Packet(val type: Int, val flags: Int, val body: ByteArray)

    // -------------------------------------------------------------- packets

    /** UTF-8 string prefixed with its two-byte big-endian length. */
    private fun str(s: String): ByteArray {
        val bytes = s.toByteArray(Charsets.UTF_8)
        return byteArrayOf((bytes.size shr 8).toByte(), bytes.size.toByte()) + bytes
    }

    /** Fixed header, variable-length "remaining length", then the body. */
    @Throws(IOException::class)
    private fun frame(header: Int, body: ByteArray): ByteArray {
        val out = ByteArrayOutputStream()
        out.write(header)
        var n = body.size
        do {
            // Writes seven bits per byte, low group first, and sets the high bit while more bytes
            // follow; e.g. 200 becomes 0xC8 then 0x01.
            var b = n % 128
            n /= 128
            if (n > 0) b = b or 0x80
            out.write(b)
        } while (n > 0)
        out.write(body)
        return out.toByteArray()
    }

    @Throws(IOException::class)
    fun connect(clientId: String, user: String, pass: String, keepAlive: Int): ByteArray {
        // Clean session.
        var flags = 0x02
        // Bit 7 marks a user name and bit 6 a password; a password is only flagged and sent when a
        // user name is also present.
        if (user.isNotEmpty()) flags = flags or (1 shl 7)
        if (user.isNotEmpty() && pass.isNotEmpty()) flags = flags or (1 shl 6)
        // Protocol name, level 4, flags and a big-endian keep-alive, then the payload in the order
        // the flag bits require.
        var b = (str("MQTT")
            + byteArrayOf(4, flags.toByte(), (keepAlive shr 8).toByte(), keepAlive.toByte())
            + str(clientId))
        if (user.isNotEmpty()) b += str(user)
        if (user.isNotEmpty() && pass.isNotEmpty()) b += str(pass)
        return frame(0x10, b)
    }

    @Throws(IOException::class)
    fun subscribe(id: Int, topic: String): ByteArray =
        frame(0x82, byteArrayOf((id shr 8).toByte(), id.toByte()) + str(topic) + 0.toByte())

    @Throws(DriverException::class, IOException::class)
    fun read(input: DataInputStream): Packet {
        val first = input.readUnsignedByte()
        var len = 0
        var shift = 0
        while (true) {
            val b = input.readUnsignedByte()
            len = len or ((b and 0x7f) shl shift)
            if (b and 0x80 == 0) break
            shift += 7
            // More than four length bytes is rejected.
            if (shift > 21) throw DriverException("Bad MQTT packet")
        }
        // Caps the body at 1 MiB before allocating it.
        if (len > 1 shl 20) throw DriverException("MQTT message too large")
        val body = ByteArray(len)
        input.readFully(body)
        return Packet(first shr 4, first and 0x0f, body)
    }

    @Throws(IOException::class)
    fun publish(topic: String, payload: String, retain: Boolean = false): ByteArray =
        frame(if (retain) 0x31 else 0x30, str(topic) + payload.toByteArray(Charsets.UTF_8))

    fun topic(p: Packet): String {
        val len = ((p.body[0].toInt() and 0xff) shl 8) or (p.body[1].toInt() and 0xff)
        return String(p.body, 2, len, Charsets.UTF_8)
    }

    fun payload(p: Packet): String {
        val topicLen = ((p.body[0].toInt() and 0xff) shl 8) or (p.body[1].toInt() and 0xff)
        // QoS sits in flag bits 1–2 of a PUBLISH.
        val qos = (p.flags shr 1) and 3
        // QoS 1 and 2 deliveries carry a packet identifier after the topic.
        val start = 2 + topicLen + (if (qos > 0) 2 else 0)
        return String(p.body, start, p.body.size - start, Charsets.UTF_8)
    }
}
