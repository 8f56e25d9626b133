/*
 * Builds reef-pi request bodies as hand-written JSON strings and turns its outlet-list reply into
 * Outlet values.
 */
package com.home.smartstrip.driver

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * The Reef-Pi controller's wire format, in one place.
 */
object ReefPi {

    /** Login body. */
    fun signIn(user: String, pass: String): String =
        """{"user":${quoted(user)},"password":${quoted(pass)}}"""

    /** On/off control body. */
    fun control(on: Boolean): String = """{"on":$on}"""

    /** An array of {id, name, on} objects with `on` as a string ("true").
     *  "name" may be absent or blank. Anything else is a clear error. */
    @Throws(DriverException::class)
    fun outlets(reply: JsonElement): List<Outlet> {
        // Only a top-level array is accepted; any other shape throws.
        val items = reply as? JsonArray
            ?: throw DriverException("Unexpected reply from reef-pi")
        // Entries that are not objects, or that lack an id, are silently dropped instead of
        // failing the whole list.
        return items.mapNotNull { e ->
            val o = e as? JsonObject ?: return@mapNotNull null
            // A blank name becomes a null label.
            val id = o.str("id") ?: return@mapNotNull null
            // `on` is a string — compare, don't trust truthiness.
            Outlet(id, o.str("on") == "true", o.str("name")?.takeIf(String::isNotBlank))
        }
    }
}
