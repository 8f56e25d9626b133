/*
 * Turns JSON from Govee's key service into plug descriptions and builds the control body. devices
 * filters the /devices reply and isOn reads a state reply. control and id encode a plug for a
 * command and for the outlet ID that GoveeDriver later splits back into model and device.
 */
package com.home.smartstrip.driver

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

object GoveeApi {
    private fun isPlug(model: String) = model.startsWith("H50")
    const val BASE = "https://developer-api.govee.com/v1"

    data class Dev(val device: String, val model: String, val name: String, val readable: Boolean = true)

    fun devices(reply: JsonObject): List<Dev> =
        (reply.obj("data")?.get("devices") as? JsonArray).orEmpty().mapNotNull { el ->
            val o = el as? JsonObject ?: return@mapNotNull null
            val cmds = (o["supportCmds"] as? JsonArray).orEmpty().map { (it as JsonPrimitive).content }
            /**
             * A device must list the turn command, or it cannot be switched and is dropped.
             */
            if ("turn" !in cmds) return@mapNotNull null
            // Only an explicit false for "controllable" hides a device.
            if ((o["controllable"] as? JsonPrimitive)?.booleanOrNull == false) return@mapNotNull null
            // Only plug models (H50xx) are kept.
            val model = o.str("model") ?: return@mapNotNull null
            if (!isPlug(model)) return@mapNotNull null
            Dev(o.str("device") ?: return@mapNotNull null, model, o.str("deviceName") ?: "Govee device",
                readable = (o["retrievable"] as? JsonPrimitive)?.booleanOrNull != false)
        }

    fun isOn(state: JsonObject): Boolean =
        (state.obj("data")?.get("properties") as? JsonArray).orEmpty().any {
            (it as? JsonObject)?.str("powerState") == "on"
        }

    fun control(d: Dev, on: Boolean) = buildJsonObject {
        put("device", d.device); put("model", d.model)
        // For on = true the body reads {"device":…,"model":…,"cmd":{"name":"turn","value":"on"}}.
        putJsonObject("cmd") { put("name", "turn"); put("value", if (on) "on" else "off") }
    }.toString()

    /** Model and device joined by '|'; setOutlet splits them back apart. */
    fun id(d: Dev) = "${d.model}|${d.device}"
}
