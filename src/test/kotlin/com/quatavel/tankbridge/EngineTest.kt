/*
 * FakeTasmota is a small HTTP relay that tests switch and inspect through its power map.
 * EngineTest drives one Engine against it and collects its log lines. tick runs the schedule due
 * this minute, and checkAll tracks a device stopping and starting again on the same port. command
 * switches outlets, lists them, and rejects unknown operations and devices.
 */
package com.quatavel.tankbridge

import com.home.smartstrip.share.Content
import com.home.smartstrip.share.Outside
import com.home.smartstrip.share.SDevice
import com.home.smartstrip.share.SSchedule
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.ZonedDateTime
import java.util.concurrent.ConcurrentHashMap
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

/** A two-relay Tasmota plug answering `/cm?cmnd=` on 127.0.0.1, keeping its relay states. */
class FakeTasmota(port: Int = 0) {
    /**
     * Relay states keyed by outlet number, both off at start. The map is concurrent because the
     * server thread writes to it while tests read it.
     */
    val power = ConcurrentHashMap(mapOf("1" to false, "2" to false))
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
        createContext("/cm") { ex ->
            val cmnd = URLDecoder.decode(ex.requestURI.rawQuery.substringAfter("cmnd=").substringBefore('&'), "UTF-8")
            // Only a full PowerN On or Off command changes a relay; anything else just returns the
            // states.
            val set = Regex("Power(\\d) (On|Off)").matchEntire(cmnd)
            if (set != null) power[set.groupValues[1]] = set.groupValues[2] == "On"
            // Answers with every relay, as POWER1 and POWER2 set to ON or OFF.
            val body = power.entries.joinToString(",", "{", "}") { "\"POWER${it.key}\":\"${if (it.value) "ON" else "OFF"}\"" }
            val bytes = body.toByteArray()
            ex.sendResponseHeaders(200, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        start()
    }
    /**
     * The bound port, needed when 0 asked the system to pick one.
     */
    val port: Int get() = server.address.port
    fun stop() = server.stop(0)
}

class EngineTest {
    private val device = FakeTasmota()
    private val lines = mutableListOf<String>()
    /**
     * The log callback may be called from other threads, so lines are added under a lock.
     */
    private val engine = Engine({ synchronized(lines) { lines += it } })

    @AfterTest fun stop() = device.stop()

    /**
     * Outlet 2 of device 1 is named Light, and log lines use that name.
     */
    private fun load(vararg schedules: SSchedule) = engine.load(Content(
        devices = listOf(SDevice(1, "Strip", "tasmota", "127.0.0.1:${device.port}", outletNames = """{"2":"Light"}""")),
        schedules = schedules.toList(),
    ))

    @Test
    fun tickRunsTheScheduleDueThisMinute() {
        val now = ZonedDateTime.now()
        // Schedule 8 is one hour later at the same minute, wrapping 23 to 0, so it must not run
        // now.
        load(SSchedule(7, "2", true, now.hour, now.minute), SSchedule(8, "1", true, (now.hour + 1) % 24, now.minute))
        engine.tick(now)
        val until = System.currentTimeMillis() + 10_000
        // The switch happens asynchronously, so this polls for up to ten seconds.
        while (device.power["2"] != true && System.currentTimeMillis() < until) Thread.sleep(50)
        assertEquals(true, device.power["2"])
        assertEquals(false, device.power["1"])
        // Gives the log line time to arrive after the switch.
        Thread.sleep(200)
        assertTrue(synchronized(lines) { "Turned Light on" in lines.map { it } }, lines.toString())
    }

    @Test
    fun checkAllSeesADeviceGoDownAndComeBack() = runBlocking {
        load()
        engine.checkAll()
        assertEquals(true, engine.reachable[1])
        val port = device.port
        device.stop()
        engine.checkAll()
        assertEquals(false, engine.reachable[1])
        assertTrue("Strip has stopped answering" in lines, lines.toString())
        // A new fake bound to the old port is the device coming back.
        val again = FakeTasmota(port)
        try {
            engine.checkAll()
            assertEquals(true, engine.reachable[1])
        } finally {
            again.stop()
        }
    }

    @Test
    fun commandListsSwitchesAndRefusesUnknownOps() = runBlocking {
        load()
        assertTrue(engine.command(Outside.Ask("set", 1, "1", on = true)).ok)
        assertEquals(true, device.power["1"])
        assertTrue(lines.any { it == "From outside: outlet 1 on Strip switched on" }, lines.toString())
        val listed = engine.command(Outside.Ask("outlets", 1)).outlets
        // Outlets come back in outlet order with their current states.
        assertEquals(listOf(Outside.Sw("1", true), Outside.Sw("2", false)), listed)
        val unknown = engine.command(Outside.Ask("dance", 1))
        assertFalse(unknown.ok)
        assertEquals("This computer's Tankside Bridge is too old for that. Update it.", unknown.error)
        // An unknown device id is refused too.
        assertFalse(engine.command(Outside.Ask("outlets", 99)).ok)
    }
}
