/*
 * Runs Engine.climatePass end to end. ClimateTest serves sensor readings from a local HTTP server
 * and watches a fake relay. BleEarTest reads thermometers from a scripted bluetoothctl through
 * BleEar. In both, one heater rule on outlet 1 of device 1 and a 24 to 26 band for day and night
 * mean a reading below 24 switches the relay on.
 */
package com.quatavel.tankbridge

import com.home.smartstrip.share.Climate
import com.home.smartstrip.share.ClimateRule
import com.home.smartstrip.share.Content
import com.home.smartstrip.share.NetSensors
import com.home.smartstrip.share.NetSpec
import com.home.smartstrip.share.ROLE_HEAT
import com.home.smartstrip.share.Range
import com.home.smartstrip.share.SDevice
import com.home.smartstrip.share.SSensor
import com.home.smartstrip.share.STank
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.runBlocking

class ClimateTest {
    private val device = FakeTasmota()
    /**
     * Volatile because the server thread reads it while the test replaces it.
     */
    @Volatile private var reading = """{"temperature": 20.0}"""
    /**
     * Port 0 lets the system pick a free port, which is read back from sensor.address.
     */
    private val sensor = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        // Replies 200 with whatever reading holds at that moment.
        createContext("/s") { ex -> reading.toByteArray().let { ex.sendResponseHeaders(200, it.size.toLong()); ex.responseBody.use { o -> o.write(it) } } }
        start()
    }

    /**
     * Stops both servers after each test so their threads and ports do not outlive it.
     */
    @AfterTest fun stop() { device.stop(); sensor.stop(0) }

    @Test
    fun anHttpSensorBelowTheBandTurnsTheHeaterOnAndItsLossReleasesIt() = runBlocking {
        val band = Range(24.0, 26.0)
        // dayStart 0, dayEnd 1439 and the same band at night keep the band in force whatever the
        // clock says.
        val climate = Climate(enabled = true, dayStart = 0, dayEnd = 1439, dayTempC = band, nightTempC = band,
            rules = listOf(ClimateRule(1, "1", ROLE_HEAT)))
        // The Engine's log is discarded.
        val engine = Engine({})
        engine.load(Content(
            tanks = listOf(STank(1, "Gecko", climate = climate.encode(), kind = "terrarium")),
            devices = listOf(SDevice(1, "Strip", "tasmota", "127.0.0.1:${device.port}")),
            sensors = listOf(SSensor(1, 1, "Thermometer",
                NetSensors.address(NetSpec("http", "http://127.0.0.1:${sensor.address.port}/s")))),
        ))
        // 20.0 is below 24, so outlet 1 goes on.
        engine.climatePass()
        assertEquals(true, device.power["1"])
        // Text that holds no reading makes the next pass treat the sensor as lost.
        reading = "the sensor is gone"
        engine.climatePass()
        assertEquals(false, device.power["1"], "a lost sensor releases the heater")
    }
}

class BleEarTest {
    @Test
    fun theBluetoothctlStandInsThermometersAreHeardAndDriveTheHeater() = runBlocking {
        // Each line gives an address, a temperature and a humidity, handed to the scripted
        // bluetoothctl through BLE_READINGS.
        val file = java.io.File.createTempFile("ble", ".txt").apply { writeText("C4:7C:8D:6A:00:01 21.5 60\nA4:C1:38:00:00:02 18.3 71\n") }
        val ear = BleEar({}, listOf("env", "BLE_READINGS=${file.path}", "stubs/bluetoothctl"))
        val device = FakeTasmota()
        ear.start()
        try {
            val until = System.currentTimeMillis() + 10_000
            // Polls for up to ten seconds. One address is asked for in lower case and the other in
            // upper, so lookups must ignore case.
            while ((ear.fresh("A4:C1:38:00:00:02") == null || ear.fresh("c4:7c:8d:6a:00:01") == null) && System.currentTimeMillis() < until) Thread.sleep(100)
            val ruuvi = ear.fresh("c4:7c:8d:6a:00:01")!!
            assertEquals(21.5, ruuvi.tempC!!, 0.01)
            assertEquals(60.0, ruuvi.humidity!!, 0.01)
            assertEquals(100, ruuvi.battery)
            val atc = ear.fresh("A4:C1:38:00:00:02")!!
            assertEquals(18.3 to 71.0, atc.tempC to atc.humidity)

            val band = Range(24.0, 26.0)
            // engine.ble maps a sensor's address to the ear's fresh reading.
            val engine = Engine({}).also { it.ble = { mac -> ear.fresh(mac) } }
            engine.load(Content(
                tanks = listOf(STank(1, "Gecko", kind = "terrarium", climate = Climate(enabled = true, dayStart = 0, dayEnd = 1439,
                    dayTempC = band, nightTempC = band, rules = listOf(ClimateRule(1, "1", ROLE_HEAT))).encode())),
                devices = listOf(SDevice(1, "Strip", "tasmota", "127.0.0.1:${device.port}")),
                sensors = listOf(SSensor(1, 1, "Thermometer", "A4:C1:38:00:00:02")),
            ))
            // 18.3 is below 24, so the heater relay goes on.
            engine.climatePass()
            assertEquals(true, device.power["1"])
        } finally {
            ear.stop(); device.stop()
        }
    }
}
