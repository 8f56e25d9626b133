/*
 * Feeds BluetoothctlReader a captured run of bluetoothctl output line by line and checks which
 * advertisements reach its callback. To pass, the reader has to strip colour codes and the prompt,
 * and match device addresses in either case. It also has to join indented hex rows onto the Value
 * line above them and close a block when the next tagged line arrives.
 */
package com.quatavel.tankbridge

import com.home.smartstrip.sensor.Adv
import kotlin.test.Test
import kotlin.test.assertEquals

/** BluetoothctlReader: how bluetoothctl's lines become advertisements. */
class BluetoothctlReaderTest {
    @Test
    fun blocksAreJoinedAcrossRowsAndEndAtTheNextLine() {
        // Collects every (address, advertisement) pair the reader hands out.
        val heard = mutableListOf<Pair<String, Adv>>()
        val reader = BluetoothctlReader { mac, adv -> heard += mac to adv }
        // Two hex rows follow the service Value line. Then a prompt-prefixed line from another
        // device interrupts, and a ManufacturerData Value appears for a device whose Key line was
        // not its own.
        listOf(
            "[NEW] Device a4:c1:38:00:00:02 ATC_000002",
            "\u001B[0;93m[CHG]\u001B[0m Device A4:C1:38:00:00:02 ServiceData Key: 0000181a-0000-1000-8000-00805f9b34fb",
            "[CHG] Device A4:C1:38:00:00:02 ServiceData Value:",
            "  a4 c1 38 00 00 02 00 d7                          ..8.....",
            "  3c 55 0b b8 01                                   <U...",
            "[bluetooth]# [CHG] Device C4:7C:8D:6A:00:01 ManufacturerData Key: 0x0499",
            "[CHG] Device A4:C1:38:00:00:02 ManufacturerData Value:",
            "  05 12                                            ..",
            "[CHG] Device C4:7C:8D:6A:00:01 ServiceData Key: 0000fe95-1234-1000-8000-00805f9b34fb",
            "[CHG] Device C4:7C:8D:6A:00:01 ServiceData Value:",
            "  50 00                                            P.",
            "[CHG] Device C4:7C:8D:6A:00:01 RSSI: -60",
        ).forEach(reader::line)
        assertEquals(1, heard.size, "the value of another device's block and an unknown service are dropped")
        val (mac, adv) = heard.single()
        // The address comes out in the case used by the [CHG] lines, and the name comes from the
        // [NEW] line.
        assertEquals("A4:C1:38:00:00:02", mac)
        assertEquals("ATC_000002", adv.name)
        // Both hex rows, thirteen bytes in all, are joined under 0x181A, the 16-bit form of the
        // Key's 0000181a UUID.
        assertEquals("a4c138000002 00d73c550bb801".replace(" ", ""),
            adv.serviceData.getValue(0x181A).joinToString("") { "%02x".format(it) })
    }
}
