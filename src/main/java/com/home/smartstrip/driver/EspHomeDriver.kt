/*
 * Drives an ESPHome device over its HTTP web server. Switch IDs come from the entities string, or
 * failing that from a short read of the /events stream, and each switch's state is then fetched
 * with its own request. outlets resolves the list first and keeps it once it is non-empty.
 * setOutlet posts turn_on or turn_off to the same switch path, and both send the headers built
 * below.
 */
package com.home.smartstrip.driver

import java.net.SocketTimeoutException
import kotlinx.serialization.json.jsonObject

/**
 * ESPHome web server driver. A username and password go over Basic auth,
 * and the switches are read once from the /events server-sent stream.
 *
 * A found list of switches is kept for the rest of the session.
 */
class EspHomeDriver(host: String, private val user: String, private val pass: String, entities: String) : StripDriver {
    private val base = Http.baseUrl(host)
    /**
     * An entities string that parses to no IDs leaves this null, so the first outlets call falls
     * back to discovery.
     */
    private var known: List<Outlet>? = HassParser.entityList(entities).map { Outlet(it, false) }.ifEmpty { null }

    private val headers: Map<String, String>
        get() = if (pass.isNotBlank()) mapOf("Authorization" to Http.basicAuth(user.ifBlank { "admin" }, pass)) else emptyMap()

    /** Waits a few seconds for the switches to announce themselves. */
    private fun discover(): List<Outlet> {
        val c = Http.open("$base/events", headers + ("Accept" to "text/event-stream"), 4000, 2500)
        val lines = mutableListOf<String>()
        try {
            c.inputStream.bufferedReader().use { r ->
                val until = System.currentTimeMillis() + 3000
                // Stops at the end of the stream or once three seconds have passed, though a
                // readLine still waiting can run past that until the connection's read timeout
                // fires.
                while (System.currentTimeMillis() < until) lines += r.readLine() ?: break
            }
        } catch (_: SocketTimeoutException) {
            // A read timeout ends the stream; the lines so far are used.
        } finally {
            c.disconnect()
        }
        return EspHome.switchesFromEvents(lines)
    }

    override suspend fun outlets(): List<Outlet> = io("ESPHome at $base") {
        // An empty discovery result is not stored, so the next call reads the stream again.
        val list = known ?: discover().also { if (it.isNotEmpty()) known = it }
        if (list.isEmpty()) {
            throw DriverException(
                "This ESPHome device has no switches (is its web server turned on?)")
        }
        list.map { o ->
            val s = lenient.parseToJsonElement(
                Http.get("$base/switch/${Http.encPath(o.dpId)}", headers)).jsonObject
            // A state of ON, on or On counts as on, and any other value counts as off.
            o.copy(on = s.str("state").equals("ON", true))
        }
    }

    override suspend fun setOutlet(id: String, on: Boolean) {
        io("ESPHome at $base") {
            Http.post("$base/switch/${Http.encPath(id)}/${if (on) "turn_on" else "turn_off"}", "", headers)
        }
    }
}
