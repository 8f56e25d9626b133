/*
 * Finds Raspberry Pi relay and sensor boxes on the LAN by UDP broadcast, then queries and controls
 * them over HTTP. JSON replies are parsed leniently into data classes: parseInfo requires only the
 * "app" marker, and the list parsers drop entries without an id. A Pi must be claimed first,
 * because claim returns the bearer key that every keyed call sends. Each HTTP address is built by
 * base. call turns failures, rejected keys and non-2xx replies into DriverException messages a
 * user can read.
 */
package com.home.smartstrip.driver

import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.put

/**
 * The Tankside Pi: a Raspberry Pi that reports wired sensors and drives
 * relays. It is found by UDP broadcast and reached over HTTP, using a
 * per-device key handed out when it is claimed.
 */
object TanksidePi {
    /**
     * Used both as the HTTP port that base adds and as the default UDP port for find.
     */
    const val PORT = 48330
    const val ASK = "tankside-pi?"

    /** A base address the Pi can be found at, whatever it was handed. */
    fun base(host: String): String {
        val clean = host.trim().removePrefix("http://").trimEnd('/')
        val location = if (':' in clean) clean else "$clean:$PORT"
        return "http://$location"
    }

    private val json = Json { ignoreUnknownKeys = true }

    data class Info(
        val id: String,
        val name: String,
        val model: String,
        val claimed: Boolean,
        val sensors: Int,
        val relays: Int,
        /** The camera the Pi reports, if it has one. */
        val camera: String?,
        /** Where this Pi was found; empty when not given. */
        val address: String = "",
    )

    fun parseInfo(text: String, address: String = ""): Info? {
        /**
         * A parse error or a top-level value that is not an object gives null instead of throwing.
         */
        val o = runCatching { json.parseToJsonElement(text) as? JsonObject }.getOrNull() ?: return null
        fun str(k: String) = (o[k] as? JsonPrimitive)?.contentOrNull
        /**
         * The "app" marker is the only required field, so a reply holding just that still yields
         * an Info with an empty id and zero sensors and relays.
         */
        if (str("app") != "tankside-pi") return null
        return Info(
            id = str("id") ?: "",
            name = str("name") ?: "Tankside Pi",
            model = str("model") ?: "Raspberry Pi",
            claimed = (o["claimed"] as? JsonPrimitive)?.booleanOrNull == true,
            sensors = (o["sensors"] as? JsonPrimitive)?.intOrNull ?: 0,
            relays = (o["relays"] as? JsonPrimitive)?.intOrNull ?: 0,
            camera = str("camera"),
            address = address,
        )
    }

    /** Ask a known address what it is. Null when nothing answers there
     *  as a Tankside Pi. */
    fun info(host: String, timeoutMs: Int = 2500): Info? = runCatching {
        val r = Web.call("GET", "${base(host)}/info", timeoutMs = timeoutMs)
        // A non-200 status gives null, and runCatching also turns connection errors into null. The
        // stored address is the trimmed host as given, not the base form.
        if (r.code != 200) null else parseInfo(r.text, address = host.trim())
    }.getOrNull()

    /**
     * Lets callers prefer the Pi's own "error" text over a generic message. It is null when the
     * body is not a JSON object or has no such string.
     */
    private fun error(text: String): String? =
        runCatching { (json.parseToJsonElement(text) as? JsonObject)?.let {
            (it["error"] as? JsonPrimitive)?.contentOrNull
        } }.getOrNull()

    /**
     * First contact: the Pi hands this device a key. Returns the key for
     * the caller to keep.
     */
    fun claim(host: String, name: String = ""): String {
        // The name is sent even when it is empty.
        val body = buildJsonObject { put("name", name) }.toString()
        val r = Web.call("POST", "${base(host)}/claim", body)
        // Unlike call, nothing here wraps exceptions thrown by Web.call, so they reach the caller
        // as they are.
        if (r.code != 200) throw DriverException(error(r.text) ?: "The Pi would not hand over its key (${r.code})")
        // The hard cast throws on a non-object. runCatching folds that, a missing token and a
        // blank token into one failure.
        return runCatching {
            val o = json.parseToJsonElement(r.text) as JsonObject
            (o["token"] as? JsonPrimitive)?.contentOrNull
        }.getOrNull()?.takeIf { it.isNotBlank() }
            ?: throw DriverException("The Pi's answer was not understood")
    }

    /**
     * The key from claim goes out as a standard Bearer token.
     */
    private fun auth(key: String) = mapOf("Authorization" to "Bearer $key")

    /** One keyed call to the Pi; a 401 is reported as a rejected key. */
    fun call(method: String, host: String, path: String, key: String,
             body: String? = null): JsonObject {
        // Any exception from the request, such as a timeout, becomes a DriverException that keeps
        // the cause.
        val r = try {
            Web.call(method, "${base(host)}$path", body, auth(key))
        } catch (e: Exception) {
            throw DriverException("The Raspberry Pi is not answering. Check it has power and is on your Wi-Fi.", e)
        }
        // This is checked before the general range check so that a rejected key gets its own
        // advice.
        if (r.code == 401) throw DriverException(
            "The Raspberry Pi does not accept this key. If it was reset, remove it here and add it again." )
        if (r.code !in 200..299) throw DriverException(error(r.text) ?: "The Raspberry Pi answered with a problem (${r.code})")
        // Even a 2xx reply fails here if its body is not a JSON object, for example an array or an
        // empty body.
        return runCatching { json.parseToJsonElement(r.text) as JsonObject }.getOrNull()
            ?: throw DriverException("The Raspberry Pi's answer was not understood")
    }

    /** A sensor wired to the Pi. */
    data class WiredSensor(val id: String, val name: String, val kind: String,
                           val tempC: Double?, val humidity: Double?)

    /**
     * A missing "sensors" array gives an empty list. Readings are null when absent or not numeric.
     */
    fun parseSensors(o: JsonObject): List<WiredSensor> =
        (o["sensors"] as? JsonArray).orEmpty().mapNotNull { el ->
            val s = el as? JsonObject ?: return@mapNotNull null
            fun str(k: String) = (s[k] as? JsonPrimitive)?.contentOrNull
            WiredSensor(
                id = str("id") ?: return@mapNotNull null,
                name = str("name") ?: "Sensor",
                kind = str("kind").orEmpty(),
                tempC = (s["tempC"] as? JsonPrimitive)?.doubleOrNull,
                humidity = (s["humidity"] as? JsonPrimitive)?.doubleOrNull,
            )
        }

    /** The Pi's wired sensors. */
    fun sensors(host: String, key: String): List<WiredSensor> =
        parseSensors(call("GET", host, "/sensors", key))

    /** The address of one sensor on the Pi. */
    fun sensorUrl(host: String, sensorId: String) = "${base(host)}/sensors/$sensorId"

    /** Phrase what a sensor says about itself. */
    fun describe(kind: String): String = when {
        // Order matters because matching is case-sensitive. "bme280" gives "Air sensor (BME280)",
        // while "DHT22" misses the lowercase prefix and falls to the last branch as "Air sensor
        // (DHT22)".
        kind == "ds18b20" -> "Waterproof temperature probe (DS18B20)"
        kind.startsWith("bme") || kind.startsWith("bmp") -> "Air sensor (${kind.uppercase()})"
        kind.startsWith("dht") -> "Air sensor (DHT11 / DHT22)"
        kind.isBlank() -> "Wired sensor"
        else -> "Air sensor (${kind.uppercase()})"
    }

    /**
     * pin is a GPIO number, and activeLow means the relay switches on when that pin is driven low.
     */
    data class RelayLine(val name: String, val pin: Int, val activeLow: Boolean)

    /**
     * Parse the setup form's relay lines: "Name | pin | low or high".
     * The pin may be written as 17 or GPIO17; a relay is active-low
     * unless its line says "high". Blank lines are skipped; a line
     * without a pin number, or with another last part, is an error.
     */
    fun parseRelays(text: String): List<RelayLine> = text.lines().map { it.trim() }
        .filter { it.isNotEmpty() }
        .map { line ->
            val parts = line.split("|").map { it.trim() }
            // Example: "Heater | GPIO17 | high" gives pin 17 with activeLow false, and "Pump | 22"
            // gives pin 22 with activeLow true.
            val pin = parts.getOrNull(1)?.lowercase()?.removePrefix("gpio")?.trim()?.toIntOrNull()
                ?: throw DriverException("\"$line\" needs a GPIO pin number, like:  Heater | 17")
            val level = parts.getOrNull(2).orEmpty().lowercase()
            // Any parts after the third are ignored.
            if (level.isNotEmpty() && level !in setOf("low", "high"))
                throw DriverException("\"$line\": the last part is low or high")
            // A line such as "| 4" has an empty name, so it becomes "Relay on pin 4".
            RelayLine(parts[0].ifEmpty { "Relay on pin $pin" }, pin, activeLow = level != "high")
        }

    /** The JSON body that sets the Pi's relays. */
    fun relaysBody(relays: List<RelayLine>): String = buildJsonObject {
        // Each relay becomes one object, in the order the lines were parsed.
        put("relays", buildJsonArray {
            relays.forEach { r ->
                add(buildJsonObject {
                    put("pin", r.pin); put("name", r.name); put("activeLow", r.activeLow)
                })
            }
        })
    }.toString()

    /** The relays in a reply from the Pi, as outlets. */
    fun parseOutlets(o: JsonObject): List<Outlet> =
        (o["relays"] as? JsonArray).orEmpty().mapNotNull { el ->
            val r = el as? JsonObject ?: return@mapNotNull null
            fun str(k: String) = (r[k] as? JsonPrimitive)?.contentOrNull
            // on is false when missing or not a boolean, and the name may be null.
            Outlet(str("id") ?: return@mapNotNull null,
                (r["on"] as? JsonPrimitive)?.booleanOrNull == true,
                str("name"))
        }

    /**
     * Look for Tankside Pis on the LAN: broadcast "tankside-pi?" to each
     * given address on the port and collect the answers for waitMs.
     * Answers are keyed by id, or by address when the id is blank.
     */
    fun find(broadcast: List<String>, waitMs: Int = 1500, port: Int = PORT): List<Info> {
        // Insertion order follows first arrival. A later answer with the same key replaces the
        // value but keeps its place.
        val found = LinkedHashMap<String, Info>()
        // If the socket itself fails, whatever was collected so far is returned, possibly nothing.
        runCatching { DatagramSocket().use { s ->
            s.broadcast = true
            val ask = ASK.toByteArray()
            // A send that fails for one address, such as an unresolvable name, is skipped so the
            // others are still asked.
            for (address in broadcast) runCatching {
                s.send(DatagramPacket(ask, ask.size, InetAddress.getByName(address), port))
            }
            // One deadline covers all receives, however many answers arrive.
            val until = System.currentTimeMillis() + waitMs
            val buf = ByteArray(2048)
            while (true) {
                // The remaining time is recomputed on each pass. Stopping at zero matters because
                // a socket timeout of 0 would block forever.
                val left = (until - System.currentTimeMillis()).toInt()
                if (left <= 0) break
                s.soTimeout = left
                val p = DatagramPacket(buf, buf.size)
                // A receive timeout is an IOException, so reaching the deadline ends the loop.
                try { s.receive(p) } catch (_: IOException) { break }
                val at = p.address.hostAddress.orEmpty()
                // Only p.length bytes of the reused buffer are read. Replies that are not from a
                // Pi parse to null and are ignored, and a blank id falls back to the sender's
                // address as the key.
                parseInfo(String(p.data, 0, p.length), address = at)?.let { found[it.id.ifBlank { at }] = it }
            }
        } }
        return found.values.toList()
    }
}
