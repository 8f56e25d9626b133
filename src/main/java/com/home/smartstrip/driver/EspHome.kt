/*
 * Picks ESPHome switch entities out of JSON objects and event-stream lines and turns them into
 * outlets. switchesFromEvents relies on key to drop non-switch entities.
 */
package com.home.smartstrip.driver

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject

/** Pure parsing for ESPHome switch entities. */
object EspHome {
    /** Short key for a `switch` entity from JSON-API `name_id`/`id`: "switch/plug1" or
     *  the "switch-plug1" form. The first switch id decides; non-switch entities → null. */
    fun key(o: JsonObject): String? {
        for (id in listOfNotNull(o.str("name_id"), o.str("id"))) {
            // Only the first switch-prefixed id is tried. A bare "switch/" gives a blank key and
            // returns null, even if `id` would match.
            if (id.startsWith("switch/")) return id.removePrefix("switch/").takeIf(String::isNotBlank)
            if (id.startsWith("switch-")) return id.removePrefix("switch-").takeIf(String::isNotBlank)
        }
        return null
    }

    /** Build the outlet list from Server-Sent-Events lines (one entity per `data:` line);
     *  non-switch entities yield null and are skipped. Tolerates garbage lines. */
    fun switchesFromEvents(lines: List<String>): List<Outlet> = lines
        .filter { it.startsWith("data:") }
        .mapNotNull { line ->
            val o = runCatching {
                // Unparseable or non-object payloads throw inside runCatching, become null, and
                // the line is skipped.
                lenient.parseToJsonElement(line.removePrefix("data:").trim()).jsonObject
            }.getOrNull() ?: return@mapNotNull null
            val key = EspHome.key(o) ?: return@mapNotNull null
            // State matches "ON" case-insensitively, and a missing state means off. A blank name
            // becomes null.
            Outlet(key, "ON".equals(o.str("state"), true), o.str("name")?.takeIf(String::isNotBlank))
        }
        .distinctBy { it.dpId }
}
