/*
 * Decodes sample Bluetooth advertisements in every maker format that SensorParsers knows, through
 * parse, the same entry point BleEar uses. Each case gives the advertisement's manufacturer data,
 * service data, raw manufacturer records or name, together with the expected temperature, humidity
 * and battery. The second test checks that a reading outside the plausible range is rejected. When
 * another format in the same advertisement does parse, that one is used instead, and encrypted
 * payloads give no reading.
 */
package com.home.smartstrip.sensor

import kotlin.test.Test
import kotlin.test.assertEquals

/** Each maker format SensorParsers holds, decoded through parse as BleEar calls it. */
class SensorParsersTest {
    /**
     * Spaces are removed first, so the samples can be split into fields for reading. Each pair of
     * hex digits becomes one byte.
     */
    private fun hex(s: String) = s.replace(" ", "").chunked(2).map { it.toInt(16).toByte() }.toByteArray()
    /**
     * Gives null when no format matches. Otherwise it gives the reading's three values in the
     * order the cases expect.
     */
    private fun read(adv: Adv) = SensorParsers.parse(adv)?.let { Triple(it.tempC, it.humidity, it.battery) }

    @Test
    fun everyFormatDecodesTemperatureHumidityAndBattery() {
        val cases = listOf(
            // RuuviTag data format 5 (the maker's published example: 24.3 °C, 53.49 %, 2977 mV).
            Adv(manufacturer = mapOf(0x0499 to hex("0512FC5394C37C0004FFFC040CAC364200CDCBB8334C884F"))) to Triple(24.3, 53.49, 97),
            Adv(name = "GVH5075_1A2B", manufacturer = mapOf(0xEC88 to hex("00 03A78F 64 00"))) to Triple(23.9, 50.3, 100),
            Adv(manufacturer = mapOf(0xEC88 to hex("00 80CDAA 50 00"))) to Triple(-5.2, 65.0, 80),
            Adv(manufacturer = mapOf(0xEC88 to hex("00 A2FE A41F 37 00"))) to Triple(-3.5, 81.0, 55),
            Adv(name = "GVH5102_ABCD", manufacturer = mapOf(0x0001 to hex("0101 03A78F 64"))) to Triple(23.9, 50.3, 100),
            Adv(serviceData = mapOf(0x181A to hex("A4C138000002 00D7 3C 55 0BB8 01"))) to Triple(21.5, 60.0, 85),
            Adv(serviceData = mapOf(0x181A to hex("A4C138000002 F3FD C611 B80B 50 01 00"))) to Triple(-5.25, 45.5, 80),
            Adv(serviceData = mapOf(0xFE95 to hex("5000 5B05 01 A4C138000003 0D10 04 EA00 2602"))) to Triple(23.4, 55.0, null),
            Adv(serviceData = mapOf(0xFDCD to hex("8810 582D34000004 0104 0501 9201 0201 4B"))) to Triple(26.1, 40.2, 75),
            Adv(name = "sps", rawManufacturer = listOf(hex("C307 8615 00 AABB 5F 08"))) to Triple(19.87, 55.1, 95),
            Adv(name = "TP357 (2B54)", rawManufacturer = listOf(hex("C2 E600 2D 2C"))) to Triple(23.0, 45.0, null),
            Adv(manufacturer = mapOf(0x0133 to hex("17 64 0E10 0001 00DC 01F4"))) to Triple(22.0, 50.0, 100),
            Adv(name = "ThermoBeacon", manufacturer = mapOf(0x0010 to hex("0000 112233445566 B80B 5801 E403 0000 0000"))) to Triple(21.5, 62.25, 100),
            Adv(serviceData = mapOf(0xFCD2 to hex("40 0164 02CA09 03BF13"))) to Triple(25.06, 50.55, 100),
            Adv(serviceData = mapOf(0xFD3D to hex("54 00 5A 07 96 30"))) to Triple(22.7, 48.0, 90),
        )
        // Several cases share a key, such as 0xEC88 and 0x181A, with different payload lengths.
        // Each one is checked separately against its own expected reading.
        for ((adv, want) in cases) {
            val got = read(adv)
            // The failure label is the advertisement's name, or its data keys in hex when it has
            // no name.
            val label = adv.name ?: (adv.manufacturer.keys + adv.serviceData.keys).joinToString { "%04X".format(it) }
            // A missing reading becomes NaN, which fails against any expected number. Temperatures
            // match within 0.001.
            assertEquals(want.first!!, got?.first ?: Double.NaN, 0.001, label)
            assertEquals(want.second ?: Double.NaN, got?.second ?: Double.NaN, 0.001, label)
            // Battery is compared exactly. null is expected where the format carries no battery
            // level.
            assertEquals(want.third, got?.third, label)
        }
    }

    @Test
    fun anImplausibleReadingGivesWayToTheNextFormatOrToNothing() {
        val hot = hex("40 02 204E")     // BTHome 200.00 °C
        // A BTHome advertisement with nothing else in it gives no reading at all once its
        // temperature is rejected.
        assertEquals(null, SensorParsers.parse(Adv(serviceData = mapOf(0xFCD2 to hot))))
        val both = Adv(serviceData = mapOf(0xFCD2 to hot), manufacturer = mapOf(0x0499 to hex("0512FC5394C37C0004FFFC040CAC364200CDCBB8334C884F")))
        // The advertisement also has valid Ruuvi data, and the rejected BTHome reading must not
        // stop that data from being used.
        assertEquals("Ruuvi", SensorParsers.parse(both)?.brand)
        assertEquals(null, SensorParsers.parse(Adv(serviceData = mapOf(0xFCD2 to hex("41 02CA09")))), "encrypted BTHome")
        assertEquals(null, SensorParsers.parse(Adv(serviceData = mapOf(0xFE95 to hex("5800 5B05 01 A4C138000003 0D10 04 EA00 2602")))), "encrypted Mijia")
    }
}
