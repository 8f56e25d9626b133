/*
 * Parses Hue bridge replies. check scans the reply for an error element and throws a
 * DriverException whose message is chosen by the error type. HueDriver calls it on every reply
 * before reading any lights. outlets maps the lights object, which is keyed by id, into outlets
 * sorted by numeric id. reachable, body and base support the switching call.
 */
package com.home.smartstrip.driver

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * Parser half of the Hue bridge driver. A failure is reported as an `{"error":{...}}` element
 * in the body, so success is decided by the reply and not by the status code.
 */
object Hue {
    /** The bridge signals a refusal with an {"error":{...}} element; returns its type and description. */
    fun error(reply: JsonElement): Pair<Int, String>? {
        // Only an array reply can carry an error element, and the first error item found is the
        // one reported.
        for (item in (reply as? JsonArray) ?: return null) {
            val error = (item as? JsonObject)?.get("error") as? JsonObject ?: continue
            // A missing or non-numeric type becomes 0, so a reply with no type and no description
            // yields "The bridge refused: error 0".
            return (error.str("type")?.toIntOrNull() ?: 0) to (error.str("description") ?: "")
        }
        return null
    }

    fun message(type: Int, description: String): String = when (type) {
        1 -> "The bridge does not know this app's key. Pair again: press the button on the bridge, then ask for a new key."
        101 -> "Press the round button on the bridge first"
        3 -> "That light or plug is no longer on the bridge"
        201 -> "The bridge says that light is switched off at the wall"
        else -> "The bridge refused: ${description.ifBlank { "error $type" }}"
    }

    /** Error in the element means failure, whatever the HTTP code was. */
    fun check(reply: JsonElement): JsonElement {
        error(reply)?.let { (type, description) -> throw DriverException(message(type, description)) }
        return reply
    }

    /** Every light and plug on the bridge, with its on/off flag, ordered by numeric id. */
    fun outlets(reply: JsonElement): List<Outlet> {
        val lights = check(reply) as? JsonObject
            ?: throw DriverException("Unexpected reply from the bridge")
        return lights.mapNotNull { (id, element) ->
            val light = element as? JsonObject ?: return@mapNotNull null
            val state = light["state"] as? JsonObject ?: return@mapNotNull null
            // Only a literal true counts as on, and a blank name becomes null. Ids that are not
            // numbers sort after all numeric ones.
            Outlet(id, state.str("on") == "true", light.str("name")?.takeIf { it.isNotBlank() })
        }.sortedBy { it.dpId.toIntOrNull() ?: Int.MAX_VALUE }
    }

    /** A missing `reachable` flag counts as reachable. */
    fun reachable(light: JsonObject): Boolean =
        (light["state"] as? JsonObject)?.str("reachable") != "false"

    /**
     * The JSON body for the state PUT, for example {"on":false} to switch a light off.
     */
    fun body(on: Boolean): String = """{"on":$on}"""

    fun base(host: String): String = Http.baseUrl(host)
}
