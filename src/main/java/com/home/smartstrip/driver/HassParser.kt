/*
 * Turns a Home Assistant states array into outlets and splits free-form entity-list text into ids.
 * The output of entityList is the wanted list that outlets takes, so an empty text means every
 * switch entity.
 */
package com.home.smartstrip.driver

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive

/** Pure parsing/shaping for the Home Assistant driver. */
object HassParser {

    /**
     * Shape `/api/states` into outlets. With [wanted]: exactly those entities, in the listed
     * order. Without: every `switch.*` entity, sorted by id. Listed entities that don't exist
     * are skipped.
     */
    fun outlets(states: JsonArray, wanted: List<String>): List<Outlet> {
        // Entries that are not objects or have no entity_id are dropped; a missing state becomes
        // an empty string and so reads as off.
        val all = states.mapNotNull { el ->
            val o = el as? JsonObject ?: return@mapNotNull null
            val entityId = o["entity_id"]?.jsonPrimitive?.content ?: return@mapNotNull null
            val state = o["state"]?.jsonPrimitive?.content ?: ""
            val attrs = o["attributes"] as? JsonObject
            val name = attrs?.get("friendly_name")?.jsonPrimitive?.content
            Triple(entityId, state, name)
        }
        val picked = if (wanted.isEmpty()) {
            all.filter { it.first.startsWith("switch.") }.sortedBy { it.first }
        } else {
            // Keeps the wanted order; a duplicated id yields a duplicate outlet, and if states
            // repeats an id the first match wins.
            wanted.mapNotNull { want -> all.firstOrNull { it.first == want } }
        }
        // Only the exact text "on" counts as on, so "off", "unavailable" or an empty state all
        // give false.
        return picked.map { (entityId, state, name) ->
            Outlet(dpId = entityId, on = state == "on", label = name)
        }
    }

    /** Split the comma/newline/space-separated entity-list text into trimmed, non-empty entity ids. */
    fun entityList(text: String): List<String> =
        text.split(',', '\n', ' ').map { it.trim() }.filter { it.isNotEmpty() }
}
