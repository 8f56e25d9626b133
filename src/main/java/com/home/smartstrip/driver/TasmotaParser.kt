/*
 * Turns a Tasmota state object into outlets sorted by relay number, one per POWER or POWERn key; a
 * bare POWER becomes id 1, so POWER and POWER1 together give two outlets with id 1.
 */
package com.home.smartstrip.driver

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Parse du `Status` Tasmota/Sonoff. Un device Tasmota n'a pas de schéma
 * fixe comme Tuya : chaque device déclare ses relais dans `Status.POWER`
 * et `Status.POWER1..POWERn`. Une multiprise basique = `POWER1..POWER4`
 * (4 relais), ou `POWER1` seul sur une prise mono-relais.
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
