package com.home.smartstrip.driver

import java.io.File
import java.net.ServerSocket
import java.net.Socket
import java.security.SecureRandom
import java.util.Base64
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlinx.coroutines.runBlocking
import stubs.relay.PiAgent
import stubs.relay.Relay

/** A tank server reached through the relay: its address is https://relay.example/t/<id>#<key>. */
class SealedTest {
    @Test
    fun aTankServerIsSignedInAndSwitchedThroughSealedCalls() = runBlocking {
        val port = ServerSocket(0).use { it.localPort }
        val pi = ProcessBuilder("python3", "stubs/httpdevice.py", "$port", "2", "--password=fish").redirectErrorStream(true).start()
        val relay = Relay(443, "127.0.0.2", File("stubs/stand-in.p12"))
        val tank = "0123456789abcdef0123456789abcdef"
        val key = ByteArray(32).also(SecureRandom()::nextBytes)
        val agent = PiAgent("https://relay.example", tank, key, "http://127.0.0.1:$port")
        try {
            val until = System.currentTimeMillis() + 5_000
            while (runCatching { Socket("127.0.0.1", port).close() }.isFailure && System.currentTimeMillis() < until) Thread.sleep(50)
            val place = "https://relay.example/t/$tank#"
            val d = Drivers.create("tankweb", place + Base64.getUrlEncoder().encodeToString(key), mapOf("password" to "fish"))
            d.setOutlet("2", true)
            assertEquals(listOf(false, true), d.outlets().map { it.on })
            val other = Base64.getUrlEncoder().encodeToString(ByteArray(32))
            assertEquals("That address did not answer like a tank Raspberry Pi.",
                assertFailsWith<DriverException> { Drivers.create("tankweb", place + other, mapOf("password" to "fish")).outlets() }.message)
            assertEquals(true, assertFailsWith<DriverException> { Sealed.call("GET", "https://relay.example/t/123#$other") }
                .message?.startsWith("This tank's outside address is damaged"))
        } finally {
            agent.stop(); relay.stop(); pi.destroy()
        }
    }
}
