package com.home.smartstrip.driver

import java.net.ServerSocket
import java.net.Socket
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlinx.coroutines.runBlocking

/** Waits up to five seconds for something to listen on 127.0.0.1:[port]. */
internal fun awaitPort(port: Int) {
    // The deadline is fixed once, so the whole wait is bounded at five seconds no matter how long
    // each connect attempt takes.
    val until = System.currentTimeMillis() + 5_000
    // Each try opens a real TCP connection and closes it at once. The loop stops at the first
    // connect that succeeds or when the deadline passes. It returns quietly either way, so a stub
    // that never starts shows up as a failure in the test that follows, not here.
    while (runCatching { Socket("127.0.0.1", port).close() }.isFailure && System.currentTimeMillis() < until) Thread.sleep(50)
}

/** Runs [block] with stubs/httpdevice.py (three relays) listening on 127.0.0.1:[port]. */
internal fun withHttpDevice(vararg flags: String, port: Int = ServerSocket(0).use { it.localPort }, block: (Int) -> Unit) {
    // The port and the relay count "3" come first, followed by the test's flags. Merging stderr
    // into stdout leaves the stub a single output stream.
    val stub = ProcessBuilder(listOf("python3", "stubs/httpdevice.py", "$port", "3") + flags).redirectErrorStream(true).start()
    // The finally block ends the stub even when awaitPort times out or an assertion inside block
    // throws, so no stub outlives its test.
    try {
        awaitPort(port)
        block(port)
    } finally {
        // destroy only asks the process to stop and does not wait for it. Each call picks its own
        // free port by default, so a stub that is still exiting does not block the next test.
        stub.destroy()
    }
}

/** Each local HTTP kind, built by Drivers.create, lists and switches the outlets of stubs/httpdevice.py. */
class HttpDevicesTest {
    /**
     * Opening a ServerSocket on port 0 and closing it at once yields a free port number for the
     * stub to bind. A test that needs one fixed port passes it through port instead.
     */
    private fun device(vararg flags: String, port: Int = ServerSocket(0).use { it.localPort }, block: suspend (String) -> Unit) =
        withHttpDevice(*flags, port = port) { runBlocking { block("127.0.0.1:$it") } }

    /** Switches [id] on and returns the on flags read back afterwards. */
    private suspend fun StripDriver.switchOn(id: String): List<Boolean> {
        // The read happens only after setOutlet returns, so the list shows what the device reports
        // after the switch and not any earlier state.
        setOutlet(id, true)
        return outlets().map { it.on }
    }

    /**
     * Outlet ids here count from "0". Switching "2" turns on only the third relay. The stub's
     * refusal code for an unknown outlet, 422, must appear in the driver's message exactly as
     * written.
     */
    @Test
    fun aSonoffDiyDeviceListsAndSwitchesItsOutlets() = device { host ->
        val d = Drivers.create("sonoffdiy", host, emptyMap())
        assertEquals(listOf("0", "1", "2"), d.outlets().map { it.dpId })
        assertEquals(listOf(false, false, true), d.switchOn("2"))
        assertEquals("The Sonoff refused (error 422)", runCatching { d.setOutlet("9", true) }.exceptionOrNull()?.message)
    }

    /**
     * The same driver kind "shelly" must handle both stub generations chosen by the flag. The
     * "Gen$gen" message shows which pass failed.
     */
    @Test
    fun bothShellyGenerationsSwitchTheirRelays() {
        for (gen in listOf("1", "2")) device("--shelly-gen=$gen") { host ->
            val d = Drivers.create("shelly", host, emptyMap())
            assertEquals(listOf("0", "1", "2"), d.outlets().map { it.dpId })
            assertEquals(listOf(false, true, false), d.switchOn("1"), "Gen$gen")
        }
    }

    /**
     * The outlet labels and ids differ here: the labels read "Relay 1" and so on, while switching
     * uses the id "relay3".
     */
    @Test
    fun anEspHomeDeviceIsFoundThroughItsEventStream() = device { host ->
        val d = Drivers.create("esphome", host, emptyMap())
        assertEquals(listOf("Relay 1", "Relay 2", "Relay 3"), d.outlets().map { it.label })
        assertEquals(listOf(false, false, true), d.switchOn("relay3"))
    }

    /**
     * Both drivers use the same stub started with "--key=app-key". The expected refusal text is
     * built by Hue.message itself, so the test checks the error path without fixing the wording.
     */
    @Test
    fun aHueBridgeSwitchesUnderItsKeyAndRefusesAnother() = device("--key=app-key") { host ->
        assertEquals(listOf(true, false, false), Drivers.create("hue", host, mapOf("key" to "app-key")).switchOn("1"))
        val e = assertFailsWith<DriverException> { Drivers.create("hue", host, mapOf("key" to "other")).outlets() }
        assertEquals(Hue.message(1, ""), e.message)
    }

    /**
     * The host is given without a port, so the driver has to look on the ports in Wemo.PORTS. The
     * stub is therefore started on the first of them, and the block ignores the address it is
     * handed.
     */
    @Test
    fun aWemoIsFoundOnItsOwnPort() = device(port = Wemo.PORTS.first()) {
        val d = Drivers.create("wemo", "127.0.0.1", emptyMap())
        assertEquals("Tank plug", d.outlets().single().label)
        assertEquals(listOf(true), d.switchOn("0"))
    }

    /**
     * Ids count from "1" on this kind. Any key other than the stub's must fail on the first
     * listing with the mismatch message.
     */
    @Test
    fun aMerossStripChecksTheSignature() = device("--key=secret") { host ->
        val d = Drivers.create("meross", host, mapOf("key" to "secret"))
        assertEquals(listOf("1", "2", "3"), d.outlets().map { it.dpId })
        assertEquals(listOf(false, true, false), d.switchOn("2"))
        val e = assertFailsWith<DriverException> { Drivers.create("meross", host, mapOf("key" to "wrong")).outlets() }
        assertEquals("The key does not match this Meross device", e.message)
    }

    /**
     * The id "2_3" addresses the third outlet, and switching it on first requires a login with the
     * matching password.
     */
    @Test
    fun anApexLogsInBeforeSwitching() = device("--password=reef") { host ->
        val d = Drivers.create("apex", host, mapOf("password" to "reef"))
        assertEquals(listOf(false, false, true), d.switchOn("2_3"))
        val e = assertFailsWith<DriverException> { Drivers.create("apex", host, mapOf("password" to "x")).outlets() }
        assertEquals("The Apex refused the username or password", e.message)
    }

    /**
     * A wrong password fails already when listing, before any switching is attempted.
     */
    @Test
    fun reefPiSignsInWithACookie() = device("--password=reef") { host ->
        assertEquals(listOf(true, false, false), Drivers.create("reefpi", host, mapOf("password" to "reef")).switchOn("1"))
        val e = assertFailsWith<DriverException> { Drivers.create("reefpi", host, mapOf("password" to "x")).outlets() }
        assertEquals("reef-pi refused the username or password", e.message)
    }

    /**
     * The "relays" setting gives one line per relay with a label first. The stub has three relays
     * but only two lines are given, so the third keeps the default label "Relay 3". Ids count from
     * "1" here.
     */
    @Test
    fun aTanksidePiTakesItsRelayNamesAndSwitchesWithItsKey() = device("--key=pi-key") { host ->
        val d = Drivers.create("tankpi", host, mapOf("key" to "pi-key", "relays" to "Heater | 17\nLight | GPIO22 | high"))
        assertEquals(listOf("Heater", "Light", "Relay 3"), d.outlets().map { it.label })
        assertEquals(listOf(false, true, false), d.switchOn("2"))
        val e = assertFailsWith<DriverException> { Drivers.create("tankpi", host, mapOf("key" to "old")).outlets() }
        assertEquals(true, e.message?.startsWith("The Raspberry Pi does not accept this key"))
    }

    /**
     * The stub is started without a password flag. A driver with no password can still list
     * outlets, but setOutlet fails with the locked message. With "fish" the switch goes through,
     * and with "cat" it is refused with a different message.
     */
    @Test
    fun aTankServerIsClaimedWithThePasswordAndStaysLockedWithoutIt() = device { host ->
        val locked = Drivers.create("tankweb", host, emptyMap())
        assertEquals(3, locked.outlets().size)
        assertEquals("The Raspberry Pi keeps its switches locked. Type its password in this device's settings.",
            assertFailsWith<DriverException> { locked.setOutlet("1", true) }.message)
        assertEquals(listOf(false, false, true), Drivers.create("tankweb", host, mapOf("password" to "fish")).switchOn("3"))
        assertEquals("The Raspberry Pi does not accept this password.",
            assertFailsWith<DriverException> { Drivers.create("tankweb", host, mapOf("password" to "cat")).setOutlet("1", true) }.message)
    }

    /**
     * Each line holds a label and then on, off and status addresses, all pointing at the stub's
     * /link paths. The on flags are read back through the status addresses.
     */
    @Test
    fun webLinksReadTheStatusAddress() = device { host ->
        val lines = (1..2).joinToString("\n") { "Pump $it | http://$host/link/$it/on | http://$host/link/$it/off | http://$host/link/$it/status" }
        val d = Drivers.create("weblinks", host, mapOf("outlets" to lines))
        assertEquals(listOf(false, true), d.switchOn("1"))
    }
}
