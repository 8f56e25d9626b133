/*
 * Turns a zigbee2mqtt device list JSON into MqttSwitch relay descriptors, one for each writable
 * state feature in a device's switch exposes. set() builds the single-key JSON payloads that these
 * relays send and poll with.
 */
package com.home.smartstrip.driver

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * zigbee2mqtt: each state feature of a device's switch expose = a relay with id `z:<friendly_name>`
 * (for a key other than `state`, `z:<friendly_name>#<key>`), on the standard Z2M topics.
 *
 * Multiple channels: on multi-channel Z2M devices the property is `state_<EP>` (state_l1…),
 * so the state key and the set payload are taken from the expose.
 */
object Zigbee2Mqtt {

    /**
     * A device gives no relays when it is not an object, has a missing or blank friendly_name, is
     * disabled, or lacks definition.exposes, so an empty array gives an empty list.
     */
    fun switches(devices: JsonArray, base: String = "zigbee2mqtt"): List<MqttSwitch> =
        devices.flatMap { el ->
            val dev = el as? JsonObject ?: return@flatMap emptyList()
            val name = dev.str("friendly_name")?.takeIf { it.isNotBlank() } ?: return@flatMap emptyList()
            if (dev.str("disabled") == "true") return@flatMap emptyList()

            val exposes = (dev["definition"] as? JsonObject)
                ?.get("exposes") as? JsonArray ?: return@flatMap emptyList()
            // The state features of every switch expose: property state* AND writable (access bit 2);
            // without access the feature counts as writable.
            val states = exposes
                .filterIsInstance<JsonObject>()
                .filter { it.str("type") == "switch" }
                .flatMap { ex -> (ex["features"] as? JsonArray)
                    ?.filterIsInstance<JsonObject>().orEmpty() }
                .filter { it.str("name") == "state" && it.str("property")?.startsWith("state") == true }
                .filter { f ->
                    val a = f.str("access")?.toIntOrNull()
                    // Bit 2 marks the feature writable: access 7 passes and access 5 is dropped,
                    // while a missing or non-numeric access counts as writable.
                    a == null || (a and 2) != 0
                }

            states.map { f ->
                val key = f.str("property")!!                     // "state" | "state_l1" | "state_l2"…
                // Custom value_on and value_off from the expose replace the ON/OFF defaults, both
                // in the set payloads and when matching reported state.
                val on = f.str("value_on") ?: "ON"
                val off = f.str("value_off") ?: "OFF"
                // Without an endpoint field, the endpoint comes from the key: state_l1 gives l1,
                // and plain state gives null.
                val ep = f.str("endpoint") ?: key.removePrefix("state").removePrefix("_").ifBlank { null }
                // Only the plain state key keeps the bare z:<name> id. The endpoint suffix is
                // added to the name only when the device has more than one state feature, e.g.
                // "Lamp (l1)". Polling sends the key with an empty value to the get topic.
                MqttSwitch(
                    id = "z:$name" + if (key == "state") "" else "#$key",
                    label = if (states.size > 1 && ep != null) "$name ($ep)" else name,
                    commandTopic = "$base/$name/set",
                    onPayload = set(key, on),
                    offPayload = set(key, off),
                    stateTopic = "$base/$name",
                    key = key, onWord = on, offWord = off,
                    ask = "$base/$name/get" to set(key, "")
                )
            }
        }

    /** {"<key>":"<value>"}, with the Z2M key from the expose's property. */
    fun set(key: String, value: String): String = JsonObject(mapOf(key to JsonPrimitive(value))).toString()
}
