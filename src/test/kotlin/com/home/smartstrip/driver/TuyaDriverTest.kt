/*
 * Checks the Tuya driver and codec. The first test runs every supported protocol version against
 * an in-process strip and checks listing and switching. The answering helper runs a device on the
 * fixed port 6668 that sends the same reply to every frame. It lets the tests force a handshake
 * that fails its HMAC check, and a status reply with no dps. The last two tests check the codec on
 * its own: changing one byte must fail a frame's check, and a discovery datagram must open in
 * plain, 55aa and 6699 form.
 */
package com.home.smartstrip.driver

import com.home.smartstrip.protocol.ProtocolVersion
import com.home.smartstrip.protocol.TuyaCodec
import com.home.smartstrip.protocol.TuyaCrypto
import com.home.smartstrip.protocol.TuyaProtocolException
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonPrimitive
import stubs.tuya.TuyaStrip

class TuyaDriverTest {
    /**
     * This one key is shared by the strips, the drivers and the frames packed in these tests.
     */
    private val key = "0123456789abcdef"

    @Test
    fun everyProtocolVersionListsAndSwitchesOutlets() = runBlocking {
        // A new strip is created for each version and stopped in finally, so each pass starts with
        // fresh dps.
        for (v in listOf("3.1", "3.3", "3.4", "3.5")) {
            val strip = TuyaStrip("dev1", key, ProtocolVersion.fromText(v))
            try {
                // The host has spaces around it and must still connect, so the driver has to trim
                // it.
                val driver = Drivers.create("tuya", " 127.0.0.1 ", mapOf("devId" to "dev1", "localKey" to key, "version" to v))
                // The ids are sorted before comparing, so the order the device reports them in
                // does not matter.
                assertEquals(listOf("1", "2", "3", "4"), driver.outlets().map { it.dpId }.sorted(), v)
                driver.setOutlet("3", true)
                assertEquals(JsonPrimitive(true), strip.dps["3"], v)
                assertEquals(true, driver.outlets().first { it.dpId == "3" }.on, v)
                driver.close()
            } finally {
                strip.stop()
            }
        }
    }

    /** A device on 127.0.0.1:6668 that answers every frame it gets with [reply], noting each one's command in [heard]. */
    private fun answering(reply: ByteArray, heard: MutableList<Int> = mutableListOf(), block: suspend () -> Unit) = runBlocking {
        val server = java.net.ServerSocket(6668, 4, java.net.InetAddress.getByName("127.0.0.1"))
        val device = kotlin.concurrent.thread(isDaemon = true) {
            val b = ByteArray(1024)
            // Each read on a connection records the byte at index 11 as the frame's command and
            // sends back the reply. Closing the server makes accept throw, and runCatching turns
            // that into the end of the thread.
            runCatching { while (true) server.accept().use { s -> while (s.getInputStream().read(b) > 0) { heard += b[11].toInt(); s.getOutputStream().write(reply) } } }
        }
        // The port is free again only once the accepting thread has ended.
        try { block() } finally { server.close(); device.join() }
    }

    @Test
    fun aDeviceWithAnotherKeyOrWithoutDpsIsRefused() {
        val k = key.toByteArray()
        // The reply is a command-4 frame packed with the local key. Its content does not pass the
        // driver's HMAC check, which gives the mismatch error.
        val handshake = TuyaCodec.pack55aa(1, 4, TuyaCrypto.ecbEncrypt(k, ByteArray(48)), k)
        // The list is synchronized because the device thread adds to it while the test thread
        // reads it.
        val heard = java.util.Collections.synchronizedList(mutableListOf<Int>())
        answering(handshake, heard) {
            val driver = Drivers.create("tuya", "127.0.0.1", mapOf("devId" to "dev1", "localKey" to key, "version" to "3.4"))
            // Every try shakes hands again rather than going on without a session key.
            repeat(2) {
                val e = assertFailsWith<DriverException> { driver.outlets() }
                assertTrue(e.message!!.contains("HMAC mismatch"), e.message)
            }
            // Each of the two attempts sent exactly one frame, with the same command both times.
            // So the driver opened a new handshake for every call.
            assertEquals(listOf(3, 3), heard.toList())
        }
        // A version 3.1 reply that names the device but carries no dps must fail with "No dps".
        answering(TuyaCodec.pack55aa(1, 10, ByteArray(4) + """{"devId":"dev1"}""".toByteArray())) {
            val driver = Drivers.create("tuya", "127.0.0.1", mapOf("devId" to "dev1", "localKey" to key, "version" to "3.1"))
            val e = assertFailsWith<DriverException> { driver.outlets() }
            assertTrue(e.message!!.contains("No dps"), e.message)
            driver.close()
        }
    }

    @Test
    fun framesThatWereTamperedWithFailTheirCheck() {
        val session = "fedcba9876543210".toByteArray()
        // Each frame is paired with the key needed to unpack it. The plain frame has no key.
        val frames = listOf(
            TuyaCodec.pack55aa(1, 10, "{\"dps\":{}}".toByteArray()) to null,
            TuyaCodec.pack55aa(2, 16, "{}".toByteArray(), session) to session,
            TuyaCodec.pack6699(3, 16, "{}".toByteArray(), session) to session,
        )
        for ((frame, k) in frames) {
            val good = TuyaCodec.unpack(frame, k)
            assertTrue(good.crcGood)
            // The loop changes a byte 12 from the end of the frame in place. Because the list
            // holds the same arrays, the frames stay changed after the loop.
            frame[frame.size - 12] = (frame[frame.size - 12] + 1).toByte()
            assertFalse(TuyaCodec.unpack(frame, k).crcGood)
        }
        // The 6699 frame was changed in the loop, and the decrement puts its byte back. Its
        // payload then unpacks to "{}" again.
        assertEquals("{}", String(TuyaCodec.unpack(frames[2].first.also { it[it.size - 12]-- }, session).payload))
        // A header made only of zero bytes does not parse, and the codec throws its own protocol
        // exception.
        assertFailsWith<TuyaProtocolException> { TuyaCodec.parseHeader(ByteArray(16)) }
    }

    @Test
    fun discoveryDatagramsOpenInEachForm() {
        val json = """{"gwId":"dev1","ip":"127.0.0.1","version":"3.3"}""".toByteArray()
        val key = com.home.smartstrip.protocol.TuyaCrypto.UDP_DISCOVERY_KEY
        // The same JSON in three forms: plain, a 55aa frame with ECB-encrypted content after four
        // leading bytes, and a 6699 frame sealed with the discovery key. All of them must give
        // back the same gwId.
        val forms = listOf(
            json,
            TuyaCodec.pack55aa(0, 19, ByteArray(4) + com.home.smartstrip.protocol.TuyaCrypto.ecbEncrypt(key, json)),
            TuyaCodec.pack6699(0, 19, ByteArray(4) + json, key),
        )
        for (d in forms) assertEquals("dev1", com.home.smartstrip.protocol.TuyaDiscovery.parseDatagram(d)?.get("gwId")?.let { (it as JsonPrimitive).content })
    }
}
