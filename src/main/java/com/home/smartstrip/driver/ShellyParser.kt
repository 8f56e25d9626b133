/*
 * Turns Shelly status JSON into lists of Outlet values, with one parser for each device
 * generation. generation reads the generation number so a caller can choose which parser to apply.
 * Entries whose on/off flag is missing or not a boolean are silently dropped instead of failing
 * the whole parse.
 */
package com.home.smartstrip.driver

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive

/** Pure parsers for Shelly Gen2 and Gen1 status responses. */
object ShellyParser {

    /** Gen2: one Outlet per `switch:<id>` key in a status reply, sorted by numeric id. */
    fun gen2(status: JsonObject): List<Outlet> =
        status.entries
            .filter { it.key.startsWith("switch:") }
            .mapNotNull { (key, value) ->
                val id = key.substringAfter(':')
                // A switch entry without a boolean output flag is skipped, so the ids in the
                // result can have gaps.
                val on = (value as? JsonObject)?.get("output")?.jsonPrimitive?.booleanOrNull
                    ?: return@mapNotNull null
                Outlet(id, on)
            }
            .sortedBy { it.dpId.toIntOrNull() ?: Int.MAX_VALUE }

    /** Gen1: one Outlet per `relays[]` entry in a status reply, id = array index. */
    fun gen1(status: JsonObject): List<Outlet> {
        // A missing or non-array relays field yields an empty list.
        val relays = status["relays"] as? JsonArray ?: return emptyList()
        return relays.mapIndexedNotNull { index, el ->
            val on = (el as? JsonObject)?.get("ison")?.jsonPrimitive?.booleanOrNull
                ?: return@mapIndexedNotNull null
            // The index is taken before entries are dropped, so if relay 1 has no ison flag the
            // result holds ids "0" and "2".
            Outlet(index.toString(), on)
        }
    }

    /** Device generation from the `gen` field; defaults to Gen1 when the field is absent. */
    fun generation(info: JsonObject): Int =
        info["gen"]?.jsonPrimitive?.intOrNull ?: 1
}
