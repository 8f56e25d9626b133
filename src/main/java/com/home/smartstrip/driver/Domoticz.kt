/*
 * Reads Domoticz replies: refused detects an error status, and outlets turns a device list into
 * Outlet values.
 */
package com.home.smartstrip.driver

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject

/** Parsing of Domoticz JSON replies. */
object Domoticz {
    /** True when the reply's status starts with "ERR", ignoring case. */
    fun refused(reply: JsonObject): Boolean = reply.str("status")?.startsWith("ERR", ignoreCase = true) == true

    /** Parse a device list result, keeping only devices whose SwitchType starts with "On/Off" and that have an idx. */
    fun outlets(reply: JsonObject): List<Outlet> =
        (reply["result"] as? JsonArray).orEmpty().mapNotNull { entry ->
            val d = entry as? JsonObject ?: return@mapNotNull null
            // Entries that are not objects or lack SwitchType or idx are dropped one by one, so
            // the rest of the list still parses.
            val type = d.str("SwitchType") ?: return@mapNotNull null
            if (!type.startsWith("On/Off")) return@mapNotNull null
            val idx = d.str("idx") ?: return@mapNotNull null
            // The outlet counts as on only when Status starts with "On", so a missing or other
            // status reads as off; Name may be null.
            Outlet(idx, d.str("Status")?.startsWith("On") == true, d.str("Name"))
        }
}
