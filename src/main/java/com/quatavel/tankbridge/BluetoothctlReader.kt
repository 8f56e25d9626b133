/*
 * Turns `bluetoothctl` output, fed one line at a time, into advertisements passed to `heard`.
 * Device lines record names and say which manufacturer or service block comes next, and hex dump
 * lines after the value header are collected into `bytes`. The fields `mac`, `maker`, `service`,
 * `taking` and `bytes` are shared between `line` and `flush`. A block is reported only when a
 * later non-hex line arrives, so the last block waits for the next line.
 */
package com.quatavel.tankbridge

import com.home.smartstrip.sensor.Adv

/** Turns the streamed output of `bluetoothctl` into advertisements. */
class BluetoothctlReader(private val heard: (String, Adv) -> Unit) {
    private val names = HashMap<String, String>()
    private var mac: String? = null
    private var maker: Int? = null          // the block in progress: maker id, or
    private var service: Int? = null        // service id.
    private var taking = false
    private val bytes = ArrayList<Byte>()

    private val ansi = Regex("\u001B\\[[0-9;]*[A-Za-z]")
    private val device = Regex("\\[(NEW|CHG)] Device ([0-9A-Fa-f:]{17}) (.*)$")
    /**
     * Matches a dump row of one to sixteen lowercase byte pairs, followed by at least two spaces
     * before the text column.
     */
    private val hexLine = Regex("^((?:[0-9a-f]{2} ){1,16}) {2,}")
    private val base = Regex("^0000([0-9a-f]{4})-0000-1000-8000-00805f9b34fb\$")

    private fun flush() {
        val m = mac
        // A block is reported only if its device is known, collection was on and bytes arrived.
        if (m != null && taking && bytes.isNotEmpty()) {
            val data = bytes.toByteArray()
            val mk = maker
            val sv = service
            if (mk != null) {
                // The raw form puts the company id first in little-endian order, so maker 0x0499
                // gives 99 04 followed by the data.
                heard(m, Adv(names[m], emptyMap(), mapOf(mk to data), listOf(byteArrayOf(mk.toByte(), (mk shr 8).toByte()) + data)))
            } else if (sv != null) {
                heard(m, Adv(names[m], mapOf(sv to data)))
            }
        }
        taking = false
        bytes.clear()
    }

    fun line(raw: String) {
        // Strips colour escapes and control characters so that the patterns match plain text.
        val line = raw.replace(ansi, "").filter { it >= ' ' }
        // A hex line may arrive glued to a prompt ("[bluetooth]# d7 00 e8 ..."),
        // so only the part after the last prompt is read.
        val text = line.substringAfterLast("]# ", line)
        if (taking) {
            val hex = hexLine.find(text.trimStart())
            if (hex != null) {
                hex.groupValues[1].trim().split(' ').forEach { bytes.add(it.toInt(16).toByte()) }
                return
            }
        }
        // Any line that isn't hex ends the current block before that line is parsed.
        flush()
        val d = device.find(text) ?: return
        val address = d.groupValues[2].uppercase()
        val rest = d.groupValues[3].trim()
        when {
            d.groupValues[1] == "NEW" -> names[address] = rest
            rest.startsWith("Name: ") || rest.startsWith("Alias: ") -> names[address] = rest.substringAfter(": ")
            rest.startsWith("ManufacturerData Key: ") -> {
                mac = address; service = null
                // For example "0x0499" gives 0x0499; a key that can't be parsed gives null, and
                // its block is then dropped.
                maker = rest.substringAfter("Key: ").removePrefix("0x").toIntOrNull(16)
            }
            rest.startsWith("ServiceData Key: ") -> {
                mac = address; maker = null
                // Only 16-bit UUIDs on the Bluetooth base UUID yield an id, so 0000fcd2-… gives
                // 0xFCD2; any other key gives null.
                service = base.find(rest.substringAfter("Key: ").lowercase())?.groupValues?.get(1)?.toInt(16)
            }
            (rest == "ManufacturerData Value:" || rest == "ServiceData Value:") && mac == address -> taking = true
        }
    }
}
