/*
 * Turns a Hubitat device list into outlets, keeping only devices that have an id and a switch
 * attribute.
 */
package com.home.smartstrip.driver

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject

/** Hubitat lists each device with an `attributes` object; normalize it to the common outlet shape. */
object Hubitat {
    fun outlets(devices: JsonArray): List<Outlet> {
        return devices.mapNotNull { element ->
            val obj = element as? JsonObject ?: return@mapNotNull null
            val attrs = obj["attributes"] as? JsonObject ?: return@mapNotNull null
            val state = attrs.str("switch") ?: return@mapNotNull null
            val id = obj.str("id") ?: return@mapNotNull null
            // A blank label falls back to the name, which may itself be null.
            val label = obj.str("label")?.takeIf { it.isNotBlank() } ?: obj.str("name")
            // Any switch value other than on reads as off.
            Outlet(id, state == "on", label)
        }
    }
}
