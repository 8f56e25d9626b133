/*
 * Checks every hub and cloud driver kind against one in-process stub, Clouds, which serves all the
 * services on a single local port. It is set up with one token and one secret that the tests pass
 * as credentials. The switches helper lists outlets, switches one on, and checks both the stub's
 * recorded state and a fresh driver's reading, so the result must come from the service and not
 * from the first driver. The refusal helper returns the DriverException message when a listing
 * fails with bad credentials. Each test gets a new stub on a new port, and the stub is closed
 * after the test.
 */
package com.home.smartstrip.driver

import java.net.ServerSocket
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlinx.coroutines.runBlocking
import stubs.cloud.Clouds

/** Each hub and cloud kind, built by Drivers.create, against stubs/cloud (fixed https names through stubs/hosts). */
class HubsAndCloudsTest {
    /**
     * A free port is chosen once per test instance and shared by the stub and every driver address
     * in that test.
     */
    private val port = ServerSocket(0).use { it.localPort }
    private val clouds = Clouds(port, "tok3n", "s3cret")
    private val host = "127.0.0.1:$port"

    /**
     * The stub is closed after every test, so the next test's instance can start its own stub.
     */
    @AfterTest
    fun stop() = clouds.close()

    /** Lists [type]'s outlets, switches [id] on, checks the service saw it, and returns the ids listed. */
    private fun switches(type: String, p: Map<String, String>, id: String, service: String = type, host: String = this.host): List<String> = runBlocking {
        // Both drivers in this helper are built from the same settings. Only the second, fresh
        // driver's reading counts as proof that the service holds the new state.
        val d = Drivers.create(type, host, p)
        val ids = d.outlets().map { it.dpId }
        d.setOutlet(id, true)
        // The stub records its state under "service/id". Shelly Cloud's service name differs from
        // its driver kind, which is why service can be given separately from type.
        assertEquals(true, clouds.state["$service/$id"], "$type switched $id")
        assertEquals(true, Drivers.create(type, host, p).outlets().first { it.dpId == id }.on)
        ids
    }

    private fun refusal(type: String, p: Map<String, String>, host: String = this.host): String? =
        runBlocking { assertFailsWith<DriverException> { Drivers.create(type, host, p).outlets() }.message }

    /**
     * By default only switch entities are listed. Naming entities explicitly overrides that
     * filter: a sensor is then accepted, and a listed name the service does not have is dropped. A
     * wrong token's message must include the HTTP status.
     */
    @Test
    fun homeAssistantListsSwitchEntitiesOnly() {
        assertEquals(listOf("switch.heater", "switch.light"), switches("hass", mapOf("token" to "tok3n"), "switch.light"))
        assertEquals(listOf("sensor.tank"), runBlocking {
            Drivers.create("hass", host, mapOf("token" to "tok3n", "entities" to "sensor.tank, switch.none")).outlets().map { it.dpId } })
        assertEquals(true, refusal("hass", mapOf("token" to "x"))?.contains("Not authorised (HTTP 401)"))
    }

    @Test
    fun hubitatOpenHabAndDomoticzSwitchTheirDevices() {
        // Each service uses its own id scheme: numbers for Hubitat and Domoticz, item names for
        // openHAB. Domoticz takes the token as its password.
        assertEquals(listOf("11", "12"), switches("hubitat", mapOf("appId" to "7", "token" to "tok3n"), "12"))
        assertEquals(listOf("Heater", "Light"), switches("openhab", mapOf("token" to "tok3n"), "Heater"))
        assertEquals(listOf("3", "4"), switches("domoticz", mapOf("username" to "admin", "password" to "tok3n"), "4"))
        // A wrong Domoticz username still lets the driver get as far as setOutlet, where the
        // service's own status text is passed on in the message.
        assertEquals("Domoticz refused: WRONG CODE", runBlocking {
            assertFailsWith<DriverException> { Drivers.create("domoticz", host, mapOf("username" to "a", "password" to "tok3n")).setOutlet("9", true) }.message })
        assertEquals(true, refusal("openhab", mapOf("token" to "x"))?.contains("HTTP 401"))
    }

    @Test
    fun shellyCloudPrefixesTheDeviceId() {
        assertEquals(listOf("e8db84aa0001:0", "e8db84aa0001:1"),
            switches("shellycloud", mapOf("key" to "tok3n", "ids" to "e8db84aa0001"), "e8db84aa0001:1", "shelly", "http://$host"))
        assertEquals(true, refusal("shellycloud", mapOf("key" to "x", "ids" to "e8db84aa0001"), "http://$host")?.contains("HTTP 401"))
    }

    @Test
    fun smartThingsFollowsPagesAndComponents() {
        // The listing must include devices found on more than one page, and the extra components
        // of a strip, whose ids have the form "device/component".
        assertEquals(listOf("st-heater", "st-strip", "st-strip/outlet2"), switches("smartthings", mapOf("token" to "tok3n"), "st-strip/outlet2"))
        assertEquals(true, refusal("smartthings", mapOf("token" to "x"))?.contains("HTTP 401"))
    }

    @Test
    fun goveeListsOnlyItsPlugs() {
        // Govee ids join the model and the device address with "|". Only the plug shows up in the
        // listing.
        assertEquals(listOf("H5080|AA:BB:CC:DD:EE:FF:00:01"), switches("govee", mapOf("key" to "tok3n"), "H5080|AA:BB:CC:DD:EE:FF:00:01"))
        assertEquals(true, refusal("govee", mapOf("key" to "x"))?.contains("HTTP 401"))
    }

    @Test
    fun switchBotSignsEachCall() {
        // Both the token and the secret are needed. A wrong secret alone is enough for the service
        // to answer 401.
        assertEquals(listOf("SB0001", "SB0002"), switches("switchbot", mapOf("token" to "tok3n", "secret" to "s3cret"), "SB0002"))
        assertEquals(true, refusal("switchbot", mapOf("token" to "tok3n", "secret" to "wrong"))?.contains("HTTP 401"))
    }

    @Test
    fun kasaCloudSignsInAgainWhenItsTokenRunsOut() = runBlocking {
        val d = Drivers.create("kasacloud", "fish@tank.home", mapOf("password" to "tok3n", "device" to "Tank strip"))
        val ids = d.outlets().map { it.dpId }
        clouds.expireKasaTokens()
        d.setOutlet(ids[1], true)
        assertEquals(listOf(false, true), clouds.kasa.state.entries.sortedBy { it.key }.map { it.value })
        assertEquals("TP-Link rejected the email or password", refusal("kasacloud", mapOf("password" to "x"), "fish@tank.home"))
    }
}
