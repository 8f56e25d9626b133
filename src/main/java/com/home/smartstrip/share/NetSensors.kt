/*
 * Packs a network sensor spec into a wire address and back, takes one temperature and humidity
 * reading from it, and normalises whatever JSON the sensor returns. read decodes the address, then
 * branches on kind: mqtt returns the latest value of a listener cached per address, ha fetches
 * each entity's state, and any other kind fetches one or two JSON urls. Every HTTP reply goes
 * through extract, which locates values with at, find, number and says, then converts Fahrenheit
 * to Celsius. The listeners map is shared state, and keepOnly must be called to stop listeners for
 * addresses no longer in use.
 */
package com.home.smartstrip.share

import com.home.smartstrip.driver.DriverException
import com.home.smartstrip.driver.Http
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import java.util.concurrent.ConcurrentHashMap

/**
 * Sensors read over the network.
 *
 * Three kinds, one spec: a json url, Home Assistant, or mqtt. The spec is
 * packed into the wire address as
 *
 *     net:<spec json>
 *
 * One listener per address is kept for mqtt, instead of opening a connection
 * for every read.
 */
object NetSensors {

    private const val PREFIX = "net:"

    fun isNet(address: String) = address.startsWith(PREFIX)

    /**
     * spec reverses this encoding, so a spec passed through address and then spec comes back
     * equal.
     */
    fun address(spec: NetSpec) = PREFIX + Wire.json.encodeToString(NetSpec.serializer(), spec)

    /** The spec behind a net: address, or null for anything else. */
    fun spec(address: String): NetSpec? {
        if (!isNet(address)) return null
        // Malformed JSON after the prefix gives null rather than an exception, so read treats it
        // like a non-net address.
        return runCatching { Wire.json.decodeFromString(NetSpec.serializer(), address.removePrefix(PREFIX)) }
            .getOrNull()
    }

    // -- pulling a number out of whatever shape came back ----------------------

    private val TEMP_KEYS = Regex(
        "^(temperature|temp|tc|temp_c|air_temperature|tf|temp_f|temperature_f)$",
        RegexOption.IGNORE_CASE
    )
    private val HUM_KEYS = Regex(
        "^(humidity|rh|hum|relative_humidity|air_humidity)$",
        RegexOption.IGNORE_CASE
    )
    /**
     * These keys are also in TEMP_KEYS; a temperature found under one of them is taken as
     * Fahrenheit.
     */
    private val F_KEYS = Regex("^(tf|temp_f|temperature_f)$", RegexOption.IGNORE_CASE)

    /**
     * An object falls back through value, then tC, then state, so {"tC":"21.5"} gives 21.5;
     * booleans, text and arrays give null.
     */
    private fun number(e: JsonElement?): Double? = when (e) {
        is JsonPrimitive -> e.content.trim().toDoubleOrNull()
        is JsonObject -> number(e["value"]) ?: number(e["tC"]) ?: number(e["state"])
        else -> null
    }

    /** Read a dotted path: temperature.value, data.temp, 2 (array index). */
    fun at(root: JsonElement, path: String): JsonElement? {
        var cur: JsonElement? = root
        // Blank segments are dropped, so "a..b" reads like "a.b" and an empty path returns root
        // itself.
        for (part in path.split('.').filter { it.isNotBlank() }) {
            cur = when (val c = cur) {
                is JsonObject -> c[part]
                is JsonArray -> part.toIntOrNull()?.let { c.getOrNull(it) }
                else -> null
            }
        }
        return cur
    }

    /** A key that names a temperature, or a humidity, whatever the nesting. */
    private fun find(root: JsonElement, keys: Regex): Pair<String, Double>? = when (root) {
        is JsonObject -> {
            // Checks this object's own matching keys first, in entry order, and descends into
            // children only after that; a matching key with a non-numeric value is skipped, so
            // {"temp":"n/a","data":{"tf":70}} gives ("tf", 70.0).
            root.entries.firstNotNullOfOrNull { (k, v) ->
                if (keys.matches(k)) number(v)?.let { k to it } else null
            } ?: root.values.firstNotNullOfOrNull { find(it, keys) }
        }
        is JsonArray -> root.firstNotNullOfOrNull { find(it, keys) }
        else -> null
    }

    /** The text under a key, at whatever depth it first appears. */
    private fun says(root: JsonElement, key: String): String? = when (root) {
        is JsonObject -> (root[key] as? JsonPrimitive)?.content
            ?: root.values.firstNotNullOfOrNull { says(it, key) }
        is JsonArray -> root.firstNotNullOfOrNull { says(it, key) }
        else -> null
    }

    /** Turn one document into a reading, reporting only what was asked for. */
    fun extract(text: String, spec: NetSpec, wantTemp: Boolean = true, wantHum: Boolean = true): Climatic {
        // A reply that does not parse raises DriverException quoting at most its first 60
        // characters.
        val root = runCatching { Wire.json.parseToJsonElement(text.trim()) }.getOrNull()
            ?: throw DriverException("The reply was not a reading: ${text.take(60)}")

        var fahrenheit = spec.fahrenheit
        var t: Double? = null
        var humidity: Double? = null

        if (wantTemp) {
            // Precedence: an explicit path in the spec, then a bare primitive reply, then a key
            // search.
            if (spec.temp.isNotBlank()) {
                t = number(at(root, spec.temp))
            } else if (root is JsonPrimitive) {
                t = number(root)
            } else {
                val found = find(root, TEMP_KEYS)
                if (found != null) {
                    t = found.second
                    if (F_KEYS.matches(found.first)) fahrenheit = true
                }
            }

            // A declared unit of "F" or "°F", in any case, forces Fahrenheit; any other unit never
            // clears a flag already set by the spec or by an F key.
            val declared = says(root, "TempUnit")
                ?: if (spec.kind == "ha") says(root, "unit_of_measurement") else null
            if (declared != null && declared.trim().removePrefix("°").equals("F", ignoreCase = true)) {
                fahrenheit = true
            }
        }
        if (wantHum) {
            humidity = when {
                spec.hum.isNotBlank() -> number(at(root, spec.hum))
                // A bare number counts as humidity only when temperature was not requested, so one
                // primitive is never used for both values.
                root is JsonPrimitive && !wantTemp -> number(root)
                else -> find(root, HUM_KEYS)?.second
            }
        }
        // Only the temperature is converted; humidity passes through unchanged.
        val tempC = t?.let { if (fahrenheit) fToC(it) else it }
        return Climatic(tempC, humidity)
    }

    // -- one read --------------------------------------------------------------

    /** One reading, however the spec reaches the sensor. */
    fun read(address: String): Climatic? {
        // A non-net or undecodable address gives null.
        val spec = spec(address) ?: return null
        return when (spec.kind) {
            "mqtt" -> listeners.computeIfAbsent(address) { MqttListener(spec).also { it.start() } }.latest
            "ha" -> readHa(spec)
            else -> readJson(spec)
        }
    }

    /** Probe a spec once; for mqtt, listen up to waitMs for a first reading. */
    fun test(spec: NetSpec, waitMs: Long = 12_000): Climatic {
        // The probe's listener is separate from the cached ones and is stopped in finally on every
        // exit.
        if (spec.kind == "mqtt") {
            // MQTT reports on the sensor's schedule, so a probe must listen a
            // while instead of asking once.
            val l = MqttListener(spec)
            l.start()
            try {
                val until = System.currentTimeMillis() + waitMs
                // Polls every 200 ms; a reading found in the same pass wins over an error.
                while (System.currentTimeMillis() < until) {
                    l.latest?.let { return it }
                    l.error?.let { throw DriverException(it) }
                    Thread.sleep(200)
                }
                throw DriverException(
                    "Connected, but nothing was published on that topic in ${waitMs / 1000} seconds. " +
                        "Sensors that report only now and then will show up later."
                )
            } finally { l.stop() }
        }
        // Other kinds go through address and read, so a probe takes the same path as a real read.
        return read(address(spec)) ?: throw DriverException("No reading")
    }

    // -- mqtt: a listener held per wire ----------------------------------------

    private val listeners = ConcurrentHashMap<String, MqttListener>()

    /** Stop and forget the listeners whose addresses are not in [addresses]. */
    fun keepOnly(addresses: Set<String>) {
        // filter copies the keys first, and stop runs only on a listener that was actually
        // removed.
        listeners.keys.filter { it !in addresses }.forEach { listeners.remove(it)?.stop() }
    }

    // -- json ------------------------------------------------------------------

    private fun readJson(spec: NetSpec): Climatic {
        // A Basic auth header is sent only when the user or the secret is non-blank.
        val headers = if (spec.user.isBlank() && spec.secret.isBlank()) emptyMap()
        else mapOf("Authorization" to Http.basicAuth(spec.user, spec.secret))

        fun fetch(url: String): String = Http.get(Http.baseUrl(url), headers, 6000)

        // With one url, that document supplies both values; with url2, the first supplies only
        // temperature and the second only humidity, using the same spec paths.
        val first = extract(fetch(spec.url), spec, wantHum = spec.url2.isBlank())
        if (spec.url2.isBlank()) return first

        // A device that answers temperature and humidity on its own pages.
        val second = extract(fetch(spec.url2), spec.copy(hum = spec.hum), wantTemp = false)
        return Climatic(first.tempC, second.humidity)
    }

    // -- home assistant: one state per entity ----------------------------------

    private fun readHa(spec: NetSpec): Climatic {
        // Here temp and hum hold entity ids, not paths, so each copied spec points extract at the
        // reply's state field instead.
        val headers = mapOf("Authorization" to "Bearer ${spec.secret.trim()}")
        fun state(entity: String): String =
            Http.get(Http.baseUrl(spec.url) + "/api/states/" + Http.enc(entity.trim()), headers, 6000)
        // A blank entity id leaves that value null and makes no request.
        val tempC = spec.temp.takeIf { it.isNotBlank() }?.let { id ->
            extract(
                state(id),
                spec.copy(temp = "state", hum = ""), wantHum = false
            ).tempC
        }
        val humidity = spec.hum.takeIf { it.isNotBlank() }?.let { id ->
            extract(
                state(id),
                spec.copy(temp = "", hum = "state"), wantTemp = false
            ).humidity
        }
        return Climatic(tempC, humidity)
    }
}
