/*
 * Turns SmartThings cloud API replies into outlet lists and builds switch command bodies, making
 * no network calls itself. The driver feeds each `GET /devices` page to devices and follows
 * nextPage until it returns null. The outlet ids that devices produces are later split back by
 * component to find which component to query or command, and command puts that component into the
 * POST body.
 */
package com.home.smartstrip.driver

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject

/** Parsing and shaping for the SmartThings cloud API — no IO. */
object SmartThingsApi {

    const val BASE = "https://api.smartthings.com/v1"

    /** Every switch-capable device in a page of `GET /devices`. Each component that exposes the
     *  `switch` capability becomes its own outlet. The `main` component carries the plain device
     *  id; the others are id-prefixed with `deviceId/component` — so a single-outlet device keeps
     *  a clean id. */
    fun devices(reply: JsonObject): List<Pair<String, String>> =
        (reply["items"] as? JsonArray).orEmpty().flatMap { el ->
            val d = el as? JsonObject ?: return@flatMap emptyList()
            // An item with no deviceId yields no outlets, since nothing could be addressed.
            val id = d.str("deviceId") ?: return@flatMap emptyList()
            // A blank label falls back to name, then to the literal Switch.
            val base = d.str("label")?.takeIf { it.isNotBlank() } ?: d.str("name") ?: "Switch"
            val outlets = (d["components"] as? JsonArray).orEmpty().mapNotNull { c ->
                val comp = c as? JsonObject ?: return@mapNotNull null
                // A component is kept only if one of its capabilities has id switch and the
                // component itself carries an id.
                val hasSwitch = (comp["capabilities"] as? JsonArray).orEmpty().any {
                    (it as? JsonObject)?.str("id") == "switch" }
                if (hasSwitch) comp.str("id") else null
            }
            // A device that lists no switch component still yields one outlet under its plain id.
            // Example: device d1 labelled Strip, with switch components main and outlet1, gives d1
            // → Strip and d1/outlet1 → Strip outlet1.
            if (outlets.isEmpty()) listOf(id to base) else outlets.map { c ->
                if (c == "main") id to base else "$id/$c" to "$base $c"
            }
        }

    /** The absolute URL of the next page, or null if that was the last. */
    fun nextPage(reply: JsonObject): String? =
        reply.obj("_links")?.obj("next")?.str("href")

    /** The component behind an outlet id — `main` unless it names a child (`deviceId/component`). */
    fun component(id: String): String = id.substringAfter('/', "main")

    /** Whether a switch status reply reports `on`. */
    fun isOn(status: JsonObject): Boolean = status.obj("switch")?.str("value") == "on"

    /** The JSON body that turns a switch on or off. Plain concatenation — a component is a fixed
     *  capability child name, never user text. */
    fun command(on: Boolean, component: String = "main"): String =
        """{"commands":[{"component":"$component","capability":"switch","command":"${if (on) "on" else "off"}"}]}"""
}
