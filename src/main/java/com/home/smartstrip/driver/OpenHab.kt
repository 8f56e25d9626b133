/*
 * Maps each JSON object in an openHAB item array to an Outlet, in input order, dropping
 * non-objects and items filtered out by state or name.
 */
package com.home.smartstrip.driver

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject

/** Pure interpretation of the openHAB REST item list - no I/O. */
object OpenHab {
    /**
     * Items -> outlets.
     * Items whose state is ON or OFF become outlets. A Switch item with state
     * NULL/UNDEF (openHAB has no value for it yet) is kept and counts as off.
     * Items without a state or a name, and all other states, are skipped.
     * A blank label becomes null.
     */
    fun outlets(items: JsonArray): List<Outlet> =
        items.mapNotNull { el ->
            val o = el as? JsonObject ?: return@mapNotNull null
            val state = o.str("state") ?: return@mapNotNull null
            val unset = (state == "NULL" || state == "UNDEF") && o.str("type") == "Switch"
            // Example: a Switch in UNDEF becomes an outlet with on false; a Dimmer in UNDEF or an
            // item in state 50 is dropped.
            if (state != "ON" && state != "OFF" && !unset) return@mapNotNull null
            val name = o.str("name") ?: return@mapNotNull null
            val on = state == "ON"
            Outlet(name, on, o.str("label")?.ifBlank { null })
        }
}
