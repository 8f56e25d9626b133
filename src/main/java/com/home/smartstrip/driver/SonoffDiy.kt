/*
 * Reads replies from a Sonoff unit's local /zeroconf API into outlets and builds the bodies for
 * switch writes. check turns a non-zero error field into a DriverException, and outlets runs it
 * before reading data. body gives the path and JSON the driver posts for an outlet id produced by
 * outlets, where single stands for a unit whose data has no switches array.
 */
package com.home.smartstrip.driver

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject

/**
 * Parsing and request bodies for the Sonoff DIY (open) local `/zeroconf` API.
 */
object SonoffDiy {

    /** Unwrap a DIY reply, or throw with its error code when the device refused. */
    fun check(reply: JsonObject): JsonObject {
        // A missing error field, or one that doesn't parse as an integer, counts as 0 and the
        // reply passes. An error of 400 throws with code 400.
        val code = reply.str("error")?.toIntOrNull() ?: 0
        if (code != 0)
            throw DriverException("The Sonoff refused (error $code)")
        return reply
    }

    /** The outlets held in an info reply. */
    fun outlets(reply: JsonObject): List<Outlet> {
        // A refused reply throws here, before data is examined.
        check(reply)
        // Firmware returns `data` either as an object or as a JSON-encoded string.
        val data = when (val d = reply["data"]) {
            is JsonObject -> d
            is JsonPrimitive -> runCatching { lenient.parseToJsonElement(d.content).jsonObject }.getOrNull()
            else -> null
        } ?: throw DriverException("Unexpected reply from the Sonoff")

        (data["switches"] as? JsonArray)?.let { switches ->
            return switches.mapNotNull { sw ->
                val o = sw as? JsonObject ?: return@mapNotNull null
                // Switch entries without an outlet field are skipped. The outlet value becomes the
                // id that body later inserts unquoted into the write.
                val outlet = o.str("outlet") ?: return@mapNotNull null
                Outlet(outlet, o.str("switch") == "on")
            }
        }
        // A single-outlet unit reports `data.switch` and has one implicit outlet.
        return listOf(Outlet("single", data.str("switch") == "on"))
    }

    /** The `path` and body for a switch write. */
    fun body(id: String, on: Boolean): Pair<String, String> =
        if (id == "single") {
            "switch" to """{"deviceid":"","data":{"switch":"${if (on) "on" else "off"}"}}"""
        } else {
            "switches" to """{"deviceid":"","data":{"switches":[{"switch":"${if (on) "on" else "off"}","outlet":$id}]}}"""
        }
}
