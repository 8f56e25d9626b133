/*
 * Switches Hue lights through the bridge's REST API under the app's key. call sends each request,
 * parses the body and passes it to Hue.check, and io turns any failure into a DriverException.
 * setOutlet first reads the light, so an unreachable plug is reported before the PUT is sent.
 */
package com.home.smartstrip.driver

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

class HueDriver(host: String, key: String) : StripDriver {
    private val bridge = Hue.base(host)
    private val base: String = "$bridge/api/${Http.enc(key.trim())}"

    /** Calls the bridge with this app's key and fails on an error element in the reply. */
    private fun call(method: String, path: String, body: String? = null): JsonElement {
        // If base ends in a slash, the key segment is empty, so the request is refused before
        // anything is sent.
        if (base.endsWith("/")) {
            throw DriverException(
                "This bridge needs its key. ${Hue.message(101, "")}, then ask for a key."
            )
        }
        val response = Web.call(method, "$base$path", body)
        // Any body that parses goes through Hue.check whatever the status code. Only an
        // unparseable body is reported with the HTTP code and the first 120 characters of the
        // reply.
        runCatching { lenient.parseToJsonElement(response.text) }.getOrNull()?.let { return Hue.check(it) }
        throw DriverException("HTTP ${response.code} from the bridge: ${response.text.take(120)}")
    }

    override suspend fun outlets(): List<Outlet> = io("Hue bridge at $bridge") {
        Hue.outlets(call("GET", "/lights"))
            .ifEmpty { throw DriverException("The bridge has no lights or plugs yet") }
    }

    override suspend fun setOutlet(id: String, on: Boolean) = io("Hue bridge at $bridge") {
        val light = call("GET", "/lights/${Http.enc(id)}") as? JsonObject
            ?: throw DriverException("That light or plug is no longer on the bridge")
        if (!Hue.reachable(light)) {
            throw DriverException(
                "${light.str("name") ?: "That plug"} is not answering the bridge. " +
                    "Check that it has power and is in range."
            )
        }
        call("PUT", "/lights/${Http.enc(id)}/state", Hue.body(on))
        Unit
    }
}
