/*
 * Checks the Tapo driver against a KLAP stub, the Klap primitives against fixed values, and the
 * WiZ driver against a UDP stub. The Tapo tests cover signing in, switching a child socket, a
 * wrong password, an older handshake, and a device that was offline when the driver was first
 * used. The Klap test fixes the output of each hash for fixed inputs. It also checks that changing
 * one byte of an encrypted body makes decrypt throw. The WiZ test runs stubs/wiz.py and reads the
 * line the stub prints when it is switched.
 */
package com.home.smartstrip.driver

import java.net.DatagramSocket
import java.net.ServerSocket
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlinx.coroutines.runBlocking
import stubs.tapo.TapoPlug

class TapoWizTest {
    /**
     * Formats each byte as two lowercase hex digits, so the hash outputs can be compared with the
     * fixed strings.
     */
    private fun hex(b: ByteArray) = b.joinToString("") { "%02x".format(it) }

    @Test
    fun aTapoStripSignsInOverKlapAndSwitchesAChild() = runBlocking {
        val port = ServerSocket(0).use { it.localPort }
        val plug = TapoPlug(port, "fish@tank.home", "reef")
        try {
            // The username has surrounding spaces and must still match the stub's account, so the
            // driver has to trim it.
            val d = Drivers.create("tapo", "127.0.0.1:$port", mapOf("username" to " fish@tank.home ", "password" to "reef"))
            assertEquals(listOf("Socket 1", "Socket 2", "Socket 3"), d.outlets().map { it.label })
            // Child sockets are switched by their device id, and the stub's state map uses the
            // same key.
            d.setOutlet("8022TAPO02", true)
            assertEquals(true, plug.state["8022TAPO02"])
            assertEquals(listOf(false, true, false), d.outlets().map { it.on })
            val e = assertFailsWith<DriverException> {
                Drivers.create("tapo", "127.0.0.1:$port", mapOf("username" to "fish@tank.home", "password" to "cat")).outlets()
            }
            assertEquals("The TP-Link email or password doesn't match this device", e.message)
        } finally {
            plug.close()
        }
    }

    @Test
    fun anOlderHandshakeSignsInAndAStripOfflineAtFirstIsAskedForItsSocketsLater() = runBlocking {
        val port = ServerSocket(0).use { it.localPort }
        // The driver is created while nothing is listening on the port. The first listing fails,
        // and the same driver must succeed once the stub comes up with the older handshake, so the
        // earlier failure is not kept.
        val d = Drivers.create("tapo", "127.0.0.1:$port", mapOf("username" to "fish@tank.home", "password" to "reef"))
        assertFailsWith<DriverException> { d.outlets() }
        val plug = TapoPlug(port, "fish@tank.home", "reef", v1 = true)
        try {
            assertEquals(listOf("Socket 1", "Socket 2", "Socket 3"), d.outlets().map { it.label })
        } finally {
            plug.close()
        }
    }

    @Test
    fun klapHashesAndReplySignature() {
        val auth = Klap.authHashV2("fish@tank.home", "reef")
        // Fixed inputs give fixed digests, so any change to how the hashes are built breaks these
        // exact strings.
        assertEquals("748578d98a23aef563df9db43107fd58ffe03702aebeda71ed5d66f725923d28", hex(auth))
        assertEquals("1fc7b99915dde934e785e1c28850f6b6", hex(Klap.authHashV1("fish@tank.home", "reef")))
        val local = ByteArray(16) { it.toByte() }
        val remote = ByteArray(16) { (it + 16).toByte() }
        assertEquals("d40acd1994b5096e643737e5c424df6a74c45ec33f4195a0c9c22a9ae9c4e464", hex(Klap.serverHash(local, remote, auth)))
        assertEquals("eaa5a7b0cf922109cc176366539554e7fd1806fdd8b4a241017be96fad7bc86e", hex(Klap.clientHash(local, remote, auth)))
        // The session returns the sequence number together with the encrypted body. A second
        // Session made from the same seeds must be able to decrypt it.
        val (seq, body) = Klap.Session(local, remote, auth).encrypt("""{"method":"get_device_info"}""")
        // Changing one byte of the body must be caught. decrypt throws SecurityException instead
        // of returning altered text.
        body[40] = (body[40] + 1).toByte()
        assertFailsWith<SecurityException> { Klap.Session(local, remote, auth).decrypt(seq, body) }
    }

    @Test
    fun aWizPlugSwitchesOverUdp() = runBlocking {
        // The UDP port is found the same way as the TCP ports: bind to port 0, read the number,
        // then close.
        val port = DatagramSocket(0).use { it.localPort }
        val plug = ProcessBuilder("python3", "stubs/wiz.py", "$port").redirectErrorStream(true).start()
        try {
            val d = Drivers.create("wiz", "udp://127.0.0.1:$port", emptyMap())
            assertEquals(listOf(false), d.outlets().map { it.on })
            d.setOutlet("0", true)
            assertEquals(listOf(true), d.outlets().map { it.on })
            // The stub prints one line for each command it receives, and this line confirms the on
            // command got there.
            assertEquals("plug ON", plug.inputStream.bufferedReader().readLine())
        } finally {
            plug.destroy()
        }
    }
}
