/*
 * Feeds NetSensors.extract sample replies and compares the temperature and humidity it finds. The
 * cases cover nested JSON, Fahrenheit units, an explicit path, a bare number, a reply with no
 * reading and a broken reply.
 */
package com.home.smartstrip.share

import com.home.smartstrip.driver.DriverException
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith

/** NetSensors.extract: the shapes a network sensor's reply comes in. */
class NetSensorsTest {
    private val http = NetSpec("http", "http://127.0.0.1/s")
    /**
     * Returns (tempC, humidity), so each case is a single pair comparison.
     */
    private fun read(text: String, spec: NetSpec = http, wantTemp: Boolean = true, wantHum: Boolean = true) =
        NetSensors.extract(text, spec, wantTemp, wantHum).let { it.tempC to it.humidity }

    @Test
    fun temperaturesAreFoundNestedConvertedFromFahrenheitOrMissing() {
        // The text "n/a" under temp yields no number. The 77 under tf becomes (77 - 32) * 5 / 9 =
        // 25, and rh's nested value gives 55.
        assertEquals(25.0 to 55.0, read("""{"data":{"temp":"n/a","tf":77.0,"rh":{"value":55}}}"""))
        // TempUnit F makes the 68 read as 20.
        assertEquals(20.0 to 40.0, read("""{"AM2301":{"Temperature":68.0,"Humidity":40},"TempUnit":"F"}"""))
        // The path's 1 indexes the array from zero, which picks 30.5.
        assertEquals(30.5 to null, read("""{"sensors":[{"t":1},{"t":30.5}]}""", http.copy(temp = "sensors.1.t")))
        // The °F unit attribute turns the state's text "50" into 10.
        assertEquals(10.0 to null, read("""{"state":"50","attributes":{"unit_of_measurement":"°F"}}""", NetSpec("ha", "x", temp = "state")))
        // A bare number goes to humidity when temperature is not wanted, and to temperature
        // otherwise.
        assertEquals(null to 21.5, read("21.5", wantTemp = false))
        assertEquals(21.5 to null, read("21.5"))
        // No known field gives two nulls rather than an error, while truncated JSON throws
        // DriverException.
        assertEquals(null to null, read("""{"battery":90}"""))
        assertFailsWith<DriverException> { read("{\"temp\": ") }
    }
}
