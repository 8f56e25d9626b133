/*
 * Runs a tank server stub behind an in-process relay and agent, and checks that the tankweb driver
 * can sign in and switch outlets when it is given only the relay address with a key after "#". A
 * random 32-byte key is shared by the agent and the address. The driver has to use that key for
 * calls to succeed, and an address carrying any other key must fail to be recognised as a tank. A
 * direct Sealed.call on a malformed address is checked for its own "damaged" message.
 */
package com.home.smartstrip.driver

import java.io.File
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
    /**
     * withHttpDevice starts the tank stub with the password "fish" and passes in its port, which
     * the agent is pointed at.
     */
    @Test
    fun aTankServerIsSignedInAndSwitchedThroughSealedCalls() = withHttpDevice("--password=fish") { port ->
        val relay = Relay(443, "127.0.0.2", File("stubs/stand-in.p12"))
        val tank = "0123456789abcdef0123456789abcdef"
        // Both sides must share this key. It is drawn fresh for every run, so nothing in the test
        // can depend on a fixed value.
        val key = ByteArray(32).also(SecureRandom()::nextBytes)
        // The agent connects the relay's tank id to the local stub. The driver never talks to the
        // stub directly.
        val agent = PiAgent("https://relay.example", tank, key, "http://127.0.0.1:$port")
        try {
            runBlocking {
                val place = "https://relay.example/t/$tank#"
                // The key goes after "#" in base64url form, matching the address format described
                // above.
                val d = Drivers.create("tankweb", place + Base64.getUrlEncoder().encodeToString(key), mapOf("password" to "fish"))
                d.setOutlet("2", true)
                assertEquals(listOf(false, true, false), d.outlets().map { it.on })
                // This key differs from the agent's, so the call fails with the message saying the
                // address did not answer like a tank, not with a password error.
                val other = Base64.getUrlEncoder().encodeToString(ByteArray(32))
                assertEquals("That address did not answer like a tank Raspberry Pi.",
                    assertFailsWith<DriverException> { Drivers.create("tankweb", place + other, mapOf("password" to "fish")).outlets() }.message)
            }
            // Sealed.call is used outside runBlocking, so it is an ordinary blocking function. The
            // tank id "123" here differs in form from the 32-character id used above.
            assertEquals(true, assertFailsWith<DriverException> { Sealed.call("GET", "https://relay.example/t/123#${Base64.getUrlEncoder().encodeToString(ByteArray(32))}") }
                .message?.startsWith("This tank's outside address is damaged"))
        } finally {
            // The agent is stopped before the relay it connects through.
            agent.stop(); relay.stop()
        }
    }
}
