/*
 * Turns one received advertisement (Adv) into a temperature, humidity and battery Measurement by
 * trying a fixed series of per-format decoders. Each decoder picks its bytes from the manufacturer
 * data, service data or raw manufacturer arrays, often gated by the local name, and returns null
 * when its format is absent. parse runs them in list order, swallows any exception a decoder
 * throws, and returns the first result whose values fall in plausible ranges. All decoders share
 * the byte helpers at the top and keep no state between calls.
 */
package com.home.smartstrip.sensor

object SensorParsers {
    /**
     * Masks off sign extension so a byte 0xFF reads as 255 rather than -1; every multi-byte helper
     * builds on this.
     */
    private fun u8(b: ByteArray, i: Int) = b[i].toInt() and 0xFF
    private fun u16le(b: ByteArray, i: Int) = u8(b, i) or (u8(b, i + 1) shl 8)
    /**
     * The sign comes from narrowing the 16-bit value to Short: bytes FF FF give 65535, which
     * becomes -1.
     */
    private fun s16le(b: ByteArray, i: Int) = u16le(b, i).toShort().toInt()
    private fun u16be(b: ByteArray, i: Int) = (u8(b, i) shl 8) or u8(b, i + 1)
    private fun s16be(b: ByteArray, i: Int) = u16be(b, i).toShort().toInt()

    val SUPPORTED = listOf(
        "SwitchBot Meter, Meter Plus, Outdoor Meter, Meter Pro",
        "Govee H5072, H5074, H5075, H5101, H5102, H5177 and similar",
        "Inkbird IBS-TH1, IBS-TH2 (with or without probe)",
        "ThermoPro TP357, TP358, TP359, TP393",
        "RuuviTag",
        "Xiaomi / Mijia (round LYWSDCGQ; square LYWSD03MMC with ATC or pvvx firmware)",
        "Qingping / ClearGrass",
        "Shelly BLU H&T and anything else that speaks BTHome",
        "Blue Maestro Tempo Disc",
        "ThermoBeacon (Brifit, ORIA and similar)",
    )

    // Manufacturer data 0x0499 (RuuviTag, data format 5)
    fun ruuvi(adv: Adv): Measurement? {
        val d = adv.manufacturer[0x0499] ?: return null
        if (d.size < 15 || u8(d, 0) != 5) return null
        // Battery voltage is the top 11 bits of bytes 13-14 plus 1600 mV; a field value of 1400
        // gives 3000 mV, mapped below to 100%, and 2500 mV maps to 50%. Temperature and humidity
        // use 0.005 and 0.0025 steps, so a raw temperature of 4000 gives 20.0, and -32768 or 65535
        // mark a missing reading.
        val rawT = s16be(d, 1); val rawH = u16be(d, 3); val mv = (u16be(d, 13) ushr 5) + 1600
        return Measurement("Ruuvi", "RuuviTag",
            if (rawT == -32768) null else rawT * 0.005,
            if (rawH == 65535) null else rawH * 0.0025,
            ((mv - 2000) / 10).coerceIn(0, 100))
    }

    // Manufacturer data 0xEC88: 6 bytes with a packed temperature/humidity value, or 7 bytes with
    // int16 hundredths of a degree, uint16 hundredths of a percent and a battery byte.
    fun goveeEc88(adv: Adv): Measurement? {
        val d = adv.manufacturer[0xEC88] ?: return null
        // The model comes from the name: "Govee_H5074_1234" loses its prefix, keeps five
        // characters "H5074", gains an "H", and the doubled "HH" collapses back to "H5074".
        // Without a name the generic label is used.
        val model = adv.name?.let {
            ("H" + it.removePrefix("GVH").removePrefix("Govee_").take(5)).replace("HH", "H")
        } ?: "thermo-hygrometer"
        return when (d.size) {
            6 -> {
                val v = (u8(d, 1) shl 16) or (u8(d, 2) shl 8) or u8(d, 3)
                val neg = v and 0x800000 != 0; val mag = v and 0x7FFFFF
                // Bytes 1-3 form a 24-bit value with the sign in the top bit. For example,
                // 0x039447 = 234567 gives 23.4 degrees from the whole thousands in tenths, and
                // 56.7% from the remainder in tenths.
                val t = (mag / 1000) / 10.0 * if (neg) -1 else 1
                Measurement("Govee", model, t, (mag % 1000) / 10.0, u8(d, 4))
            }
            // Seven bytes hold a signed value at 1-2 and an unsigned value at 3-4, both in
            // hundredths, with the battery at byte 5.
            7 -> Measurement("Govee", model, s16le(d, 1) / 100.0, u16le(d, 3) / 100.0, u8(d, 5))
            else -> null
        }
    }

    // Govee sensors recognised by their "GVH51..." local name, data under manufacturer id 0x0001.
    fun goveeNamed(adv: Adv): Measurement? {
        val name = adv.name ?: return null
        if (!name.startsWith("GVH51") && !name.startsWith("GVH5174")) return null
        val d = adv.manufacturer[0x0001] ?: return null
        if (d.size < 6) return null
        // Reads the same 24-bit packing as the 6-byte case of goveeEc88, but starting at byte 2.
        val v = goveePacked(d, 2)
        // The model keeps four characters after the prefix, so "GVH5101..." gives "H5101".
        return Measurement("Govee", "H" + name.removePrefix("GVH").take(4), v.first, v.second, u8(d, 5))
    }

    // 24-bit value: the top bit is the sign, value / 1000 is tenths of a degree,
    // value % 1000 is tenths of a percent.
    private fun goveePacked(b: ByteArray, i: Int): Pair<Double, Double> {
        var v = (u8(b, i) shl 16) or (u8(b, i + 1) shl 8) or u8(b, i + 2)
        val neg = v and 0x800000 != 0
        // Clearing the sign bit leaves only the magnitude, so the division and remainder work on a
        // positive number. With the sign bit set and a magnitude of 5300, the result is -0.5
        // degrees and 30.0%.
        if (neg) v = v xor 0x800000
        val temp = (v / 1000 / 10.0) * if (neg) -1.0 else 1.0
        return Pair(temp, (v % 1000) / 10.0)
    }

    // Service data 0x181A from custom firmware: 13 bytes for ATC, 15 bytes for pvvx.
    fun xiaomiCustom(adv: Adv): Measurement? {
        val d = adv.serviceData[0x181A] ?: return null
        // The two layouts are told apart only by length. At 13 bytes, big-endian tenths sit at 6
        // and whole percent at 8; at 15 bytes, little-endian hundredths sit at 6 and 8.
        return when (d.size) {
            13 -> Measurement("Xiaomi", "ATC firmware", s16be(d, 6) / 10.0, u8(d, 8).toDouble(), u8(d, 9))
            15 -> Measurement("Xiaomi", "pvvx firmware", s16le(d, 6) / 100.0, u16le(d, 8) / 100.0, u8(d, 12))
            else -> null
        }
    }

    // Service data 0xFE95 from stock Mijia firmware: control word, optional fields, then one object.
    fun xiaomiStock(adv: Adv): Measurement? {
        val d = adv.serviceData[0xFE95] ?: return null
        if (d.size < 5) return null
        val ctrl = u16le(d, 0)
        if (ctrl and 0x0008 != 0 || ctrl and 0x0040 == 0) return null // control flags rule out a readable object
        // The object starts after five fixed bytes, plus six more when bit 0x0010 is set and one
        // more when 0x0020 is set; with both bits set it starts at byte 12.
        var i = 5
        if (ctrl and 0x0010 != 0) i += 6
        if (ctrl and 0x0020 != 0) i += 1
        if (i + 3 > d.size) return null
        val type = u16le(d, i); val len = u8(d, i + 2); val v = i + 3
        // The type, length byte and value must all fit; type 0x100D then reads two 16-bit values,
        // temperature first.
        if (v + len > d.size) return null
        return when (type) {
            0x1004 -> Measurement("Xiaomi", "Mijia", s16le(d, v) / 10.0, null, null)
            0x1006 -> Measurement("Xiaomi", "Mijia", null, u16le(d, v) / 10.0, null)
            0x100D -> Measurement("Xiaomi", "Mijia", s16le(d, v) / 10.0, u16le(d, v + 2) / 10.0, null)
            else -> null
        }
    }

    // Service data 0xFDCD (Qingping/ClearGrass): type/length/value entries after an 8-byte header.
    fun qingping(adv: Adv): Measurement? {
        val d = adv.serviceData[0xFDCD] ?: return null
        var temp: Double? = null; var hum: Double? = null; var batt: Int? = null
        // Entries start after the 8-byte header. An entry whose declared length runs past the end
        // stops the walk, and unknown types are stepped over by their length.
        var i = 8
        while (i + 2 <= d.size) {
            val type = u8(d, i); val len = u8(d, i + 1); val v = i + 2
            if (v + len > d.size) break
            if (type == 0x01 && len == 4) { temp = s16le(d, v) / 10.0; hum = u16le(d, v + 2) / 10.0 }
            if (type == 0x02 && len == 1) batt = u8(d, v)
            i = v + len
        }
        // This may return a Measurement with no readings; parse discards those.
        return Measurement("Qingping", "thermo-hygrometer", temp, hum, batt)
    }

    // Inkbird IBS-TH sensors, recognised by local name "sps", "tps" or "Ink@...".
    fun inkbird(adv: Adv): Measurement? {
        val named = adv.name == "sps" || adv.name == "tps" ||
            adv.name?.startsWith("Ink@") == true
        if (!named) return null
        // Takes the first raw manufacturer array of at least 8 bytes: hundredths of a degree at 0,
        // hundredths of a percent at 2, the probe flag at 4 and the battery at 7.
        val d = adv.rawManufacturer.firstOrNull { it.size >= 8 } ?: return null
        val humidity = u16le(d, 2) / 100.0
        val model = if (u8(d, 4) == 1) "IBS-TH (probe)" else "IBS-TH"
        // A humidity of zero is reported as absent rather than as 0%.
        return Measurement("Inkbird", model, s16le(d, 0) / 100.0,
            humidity.takeIf { it > 0 }, u8(d, 7).coerceIn(0, 100))
    }

    // ThermoPro TP35x / TP39x: int16 tenths of a degree at byte 1, humidity at byte 3.
    fun thermoPro(adv: Adv): Measurement? {
        val name = adv.name ?: return null
        if (!name.startsWith("TP35") && !name.startsWith("TP39")) return null
        val d = adv.rawManufacturer.firstOrNull { it.size >= 4 } ?: return null
        // The model is the name up to its first space, so "TP357 A1" gives "TP357"; humidity is in
        // whole percent.
        return Measurement("ThermoPro", name.substringBefore(' '),
            s16le(d, 1) / 10.0, u8(d, 3).toDouble(), null)
    }

    // Manufacturer data 0x0133 (Blue Maestro Tempo Disc): battery at byte 1, big-endian
    // tenths of a degree at byte 6 and tenths of a percent at byte 8.
    fun blueMaestro(adv: Adv): Measurement? {
        val d = adv.manufacturer[0x0133] ?: return null
        if (d.size < 10) return null
        return Measurement("Blue Maestro", "Tempo Disc",
            s16be(d, 6) / 10.0, s16be(d, 8) / 10.0, u8(d, 1).coerceIn(0, 100))
    }

    // ThermoBeacon and rebrands (Brifit, ORIA, …), recognised by local name. 18-byte manufacturer
    // data: [8..9] battery mV, [10..11] temperature/16, [12..13] humidity/16.
    fun thermoBeacon(adv: Adv): Measurement? {
        if (adv.name?.startsWith("ThermoBeacon") != true) return null
        // The first manufacturer payload of exactly 18 bytes is used, whatever its company id.
        val d = adv.manufacturer.values.firstOrNull { it.size == 18 } ?: return null
        val mv = u16le(d, 8)
        // Battery maps 2000-3000 mV onto 0-100% in 10 mV steps, so 2750 mV gives 75.
        return Measurement("ThermoBeacon", "thermo-hygrometer",
            s16le(d, 10) / 16.0, u16le(d, 12) / 16.0,
            ((mv - 2000) / 10).coerceIn(0, 100))
    }

    // Payload length of each BTHome object id.
    private val BTHOME_LEN: Map<Int, Int> = mapOf(
        0x00 to 1, 0x01 to 1, 0x02 to 2, 0x03 to 2, 0x04 to 3, 0x05 to 3, 0x06 to 2,
        0x07 to 2, 0x08 to 2, 0x09 to 1, 0x0A to 3, 0x0B to 3, 0x0C to 2, 0x0D to 2,
        0x0E to 2, 0x12 to 2, 0x13 to 2, 0x14 to 2, 0x2E to 1, 0x2F to 1, 0x3A to 1,
        0x3F to 2, 0x40 to 2, 0x41 to 2, 0x43 to 2, 0x44 to 2, 0x45 to 2, 0x46 to 1,
        0x47 to 2, 0x51 to 2, 0x57 to 1, 0x58 to 1, 0x59 to 1, 0x5A to 2, 0xF0 to 2,
        0xF1 to 4, 0xF2 to 3) + (0x0F..0x11).associateWith { 1 } + (0x15..0x2D).associateWith { 1 }

    // Service data 0xFCD2; frames with bit 0 of the first byte set are skipped.
    fun bthome(adv: Adv): Measurement? {
        val d = adv.serviceData[0xFCD2] ?: return null
        if (d.isEmpty() || u8(d, 0) and 1 != 0) return null
        var t: Double? = null; var h: Double? = null; var b: Int? = null
        var i = 1
        // Each object is an id byte followed by a fixed-size payload sized from BTHOME_LEN. An
        // unknown id stops the walk, since its size cannot be known, and so does a truncated
        // payload. A later object of the same kind overwrites an earlier one.
        while (i < d.size) {
            val id = u8(d, i)
            val len = BTHOME_LEN[id] ?: break
            if (i + 1 + len > d.size) break
            val v = i + 1
            when (id) {
                0x01 -> b = u8(d, v)
                0x02 -> t = s16le(d, v) / 100.0
                0x03 -> h = u16le(d, v) / 100.0
                0x2E -> h = u8(d, v).toDouble()
                0x45 -> t = s16le(d, v) / 10.0
                // Ids 0x57 and 0x58 read the byte as signed, so 0xF6 gives -10 and -3.5
                // respectively.
                0x57 -> t = d[v].toDouble()
                0x58 -> t = d[v] * 0.35
            }
            i += 1 + len
        }
        // A missing or blank name yields the model "sensor".
        return Measurement("BTHome", adv.name.orEmpty().ifBlank { "sensor" }, t, h, b)
    }

    // SwitchBot model letters, taken from the low 7 bits of the first service-data byte.
    private val SWITCHBOT_MODELS = mapOf(
        'T' to "Meter", 'i' to "Meter Plus", 'w' to "Outdoor Meter",
        '4' to "Meter Pro", '5' to "Meter Pro CO2", 'v' to "Hub 2",
    )
    fun switchBot(adv: Adv): Measurement? {
        // Service data under 0xFD3D is preferred over 0x0D00.
        val sd = adv.serviceData[0xFD3D] ?: adv.serviceData[0x0D00] ?: return null
        if (sd.isEmpty()) return null
        // The top bit of byte 0 is masked off first, so 0xD4 and 0x54 both map to 'T'; unknown
        // letters return null.
        val model = SWITCHBOT_MODELS[(u8(sd, 0) and 0x7F).toChar()] ?: return null
        // Prefer the three sensor bytes from manufacturer data 0x0969, else take them from the service data.
        val t = adv.manufacturer[0x0969]?.takeIf { it.size >= 11 }?.copyOfRange(8, 11)
            ?: sd.takeIf { it.size >= 6 }?.copyOfRange(3, 6) ?: return null
        // In the sensor bytes, the low nibble of the first is tenths, the low 7 bits of the second
        // are whole degrees, and the second's top bit set means positive. For example, 05 96 32
        // gives +22.5 degrees and 50% humidity.
        val temp = ((if (u8(t, 1) and 128 != 0) 1 else -1) *
            ((u8(t, 1) and 127) + (u8(t, 0) and 15) / 10.0))
        val hum = (u8(t, 2) and 127).toDouble()
        // Battery is the low 7 bits of service-data byte 2, or null when that byte is absent.
        return Measurement("SwitchBot", model, temp, hum, sd.getOrNull(2)?.let { it.toInt() and 127 })
    }

    /**
     * Order sets priority: the first decoder whose result passes parse's checks wins, so an
     * earlier decoder's valid result hides any later one.
     */
    private val parsers: List<(Adv) -> Measurement?> = listOf(
        ::bthome, ::switchBot, ::ruuvi, ::goveeEc88, ::goveeNamed, ::xiaomiCustom,
        ::xiaomiStock, ::qingping, ::inkbird, ::thermoPro, ::blueMaestro, ::thermoBeacon,
    )

    fun parse(adv: Adv): Measurement? {
        // A decoder that throws, for example by indexing past a short array, counts as no match. A
        // result is accepted only with at least one reading, temperature within -45..130 and
        // humidity within 0..100; otherwise the next decoder is tried.
        for (p in parsers) runCatching { p(adv) }.getOrNull()?.let { m ->
            if ((m.tempC == null && m.humidity == null) ||
                (m.tempC != null && m.tempC !in -45.0..130.0) ||
                (m.humidity != null && m.humidity !in 0.0..100.0)) return@let
            return m
        }
        // Null when every decoder declined or produced out-of-range values.
        return null
    }
}
