/*
 * Turns a Tasmota state object into outlets sorted by relay number, one per POWER or POWERn key; a
 * bare POWER becomes id 1, so POWER and POWER1 together give two outlets with id 1.
 */
package com.home.smartstrip.driver

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Parses a Tasmota/Sonoff `Status`. A Tasmota device has no fixed schema
 * like Tuya: each device declares its relays in `Status.POWER`
 * and `Status.POWER1..POWERn`. A basic strip = `POWER1..POWER4`
 * (4 relays), or `POWER1` alone on a single-relay plug.
 */
object TasmotaParser {

    fun outlets(state: JsonObject): List<Outlet> {
        return state.entries
            .filter { (k, _) -> k == "POWER" || k.matches(Regex("POWER\\d+")) }
            .map { (k, v) ->
                val id = k.removePrefix("POWER").ifEmpty { "1" }
                // Any value other than ON, in any letter case, counts as off; a non-primitive
                // value makes jsonPrimitive throw.
                Outlet(id, v.jsonPrimitive.content.equals("ON", ignoreCase = true))
            }
            .sortedBy { it.dpId.toIntOrNull() ?: Int.MAX_VALUE }
    }
}
