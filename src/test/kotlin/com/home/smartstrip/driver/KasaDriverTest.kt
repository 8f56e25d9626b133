/*
 * Checks the local Kasa driver against an in-process strip stub and checks the Kasa codec on its
 * own. The first test lists the three child outlets, switches the second one, and compares the
 * stub's state with a fresh reading. It also checks that an unknown child id produces the device's
 * error code in the message. The second test fixes the first encrypted byte of a sample command,
 * checks that decrypting an encrypted text gives it back, and checks the length prefix that frame
 * adds.
 */
package com.home.smartstrip.driver

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlinx.coroutines.runBlocking
import stubs.kasa.KasaStrip

class KasaDriverTest {
    @Test
    fun aKasaStripListsItsChildrenAndSwitchesOne() = runBlocking {
        // The stub is created before the driver and stopped in finally. Since the driver is given
        // a host with no port, it reaches the stub on a default port.
        val strip = KasaStrip()
        try {
            val d = Drivers.create("kasa", "127.0.0.1", emptyMap())
            val outlets = d.outlets()
            assertEquals(listOf("Outlet 1", "Outlet 2", "Outlet 3"), outlets.map { it.label })
            // The child dpId comes from the listing rather than being hard-coded, and the same id
            // is the key in the stub's state map.
            d.setOutlet(outlets[1].dpId, true)
            assertEquals(true, strip.state[outlets[1].dpId])
            assertEquals(listOf(false, true, false), d.outlets().map { it.on })
            val e = assertFailsWith<DriverException> { d.setOutlet("NOPE", true) }
            assertEquals("Kasa device refused the command (error -14)", e.message)
        } finally {
            strip.stop()
        }
    }

    @Test
    fun theXorStreamRoundTrips() {
        val text = """{"system":{"get_sysinfo":{}}}"""
        // Fixing one encrypted byte pins the cipher's output. The round trip alone would still
        // pass if encrypt and decrypt were both changed the same way.
        assertEquals(0xD0.toByte(), KasaCodec.encrypt(text)[0])
        assertEquals(text, KasaCodec.decrypt(KasaCodec.encrypt(text)))
        // frame starts with a four-byte big-endian length. This text is shorter than 128 bytes, so
        // its length fits the last byte and the first three bytes are zero.
        assertEquals(listOf<Byte>(0, 0, 0, text.length.toByte()), KasaCodec.frame(text).take(4))
    }
}
