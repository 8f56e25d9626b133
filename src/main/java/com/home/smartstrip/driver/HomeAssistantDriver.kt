/*
 * Drives Home Assistant outlets over its REST API: the constructor normalises the host, token and
 * entity list once, outlets() fetches /api/states and shapes it through HassParser, and setOutlet
 * posts to the turn_on or turn_off service. Both calls run inside io under the same label.
 */
package com.home.smartstrip.driver

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonArray

/**
 * **Home Assistant** — a generic HTTP driver. Point it at a Home Assistant instance with a
 * long-lived access token and list the outlet entities to control; without a list, every
 * `switch.*` entity is used.
 *
 * Control is a plain REST call (`/api/services/homeassistant/turn_on|turn_off`).
 */
class HomeAssistantDriver(
    host: String,
    token: String,
    entities: String,
) : StripDriver {

    private val base = Http.baseUrl(host)
    private val headers = mapOf("Authorization" to "Bearer ${token.trim()}")
    /**
     * An empty or blank entities text gives an empty list, which makes HassParser pick every
     * switch entity.
     */
    private val wanted = HassParser.entityList(entities)

    override suspend fun outlets(): List<Outlet> = io("Home Assistant at $base") {
        // jsonArray throws if the response is not a JSON array.
        val states = lenient.parseToJsonElement(
            Http.get(url = "$base/api/states", headers = headers, timeoutMs = 8000)
        ).jsonArray

        val outlets = HassParser.outlets(states, wanted)
        // An empty result is raised as an error rather than returned, with a message that depends
        // on whether a list was given.
        if (outlets.isEmpty()) {
            throw DriverException(
                if (wanted.isEmpty()) "Home Assistant has no switch entities"
                else "None of the listed entities exist"
            )
        }
        outlets
    }

    override suspend fun setOutlet(id: String, on: Boolean): Unit = io("Home Assistant at $base") {
        val service = if (on) "turn_on" else "turn_off"
        // The id goes out unchanged as entity_id, so it must be a full entity id.
        Http.post(
            url = "$base/api/services/homeassistant/$service",
            body = JsonObject(mapOf("entity_id" to JsonPrimitive(id))).toString(),
            headers = headers,
        )
    }
}
