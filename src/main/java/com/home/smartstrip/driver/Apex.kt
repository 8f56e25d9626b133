/*
 * Builds and reads the JSON bodies exchanged with an Apex controller without doing any I/O. Values
 * placed into request bodies go through quoted, so they are JSON-escaped. Replies are parsed with
 * the lenient settings. ApexDriver sends login and then keeps the result of sessionId. After that
 * it feeds each status read to outlets and each switch through set, and isOn is the one rule both
 * sides use to read a state string.
 */
package com.home.smartstrip.driver

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Apex REST surface — pure encode/decode of the request and reply bodies.
 *
 * Log in once, keep the `connect.sid` cookie, then
 * `PUT /rest/status/outputs/<did>` switches an outlet (`status` is
 * `[state,"","OK",""]`) and `GET /rest/status` reads everything. The `did`
 * is what addresses an output, so a switch passes it straight through.
 *
 * No network — strings and JSON elements in, strings and outlets out.
 */
object Apex {

    /** The create-session JSON body. */
    fun login(user: String, pass: String) =
        """{"login":${quoted(user)},"password":${quoted(pass)},"remember_me":false}"""

    /**
     * The `connect.sid` value read from the login reply's JSON `connect.sid` key,
     * ready to prefix with `connect.sid=`. Null when the reply isn't an Apex
     * session or the value is blank.
     */
    fun sessionId(reply: String): String? = runCatching {
        (lenient.parseToJsonElement(reply) as? JsonObject)?.str("connect.sid")
    }.getOrNull()?.takeIf(String::isNotBlank)

    /** An output is on when its status is `ON` or `AON`. */
    fun isOn(status: String?) = status == "ON" || status == "AON"

    /**
     * The outlets in a `status` body: every entry of its `outputs` array with
     * `"type":"outlet"` and a `did`, in the order given. The name is the entry's
     * `name` (blank becomes null); the id is the `did`, which is what a switch
     * addresses.
     */
    fun outlets(status: JsonElement): List<Outlet> {
        // A reply that is not an object or has no outputs array throws instead of giving an empty
        // list, so a wrong device is reported as an error.
        val outputs = (status as? JsonObject)?.get("outputs") as? JsonArray
            ?: throw DriverException("Unexpected reply from the Apex")
        return outputs.mapNotNull { node ->
            val o = node as? JsonObject ?: return@mapNotNull null
            // Entries of any other type are skipped, as are non-object entries on the line above.
            if (o.str("type") != "outlet") return@mapNotNull null
            // The state is the first element of the status array: ["AON","","OK",""] gives "AON",
            // which counts as on. A missing or empty array gives null, which counts as off.
            val state = ((o["status"] as? JsonArray)?.firstOrNull() as? JsonPrimitive)?.content
            // An outlet without a did is dropped because nothing could address it in a switch.
            val id = o.str("did") ?: return@mapNotNull null
            Outlet(id, Apex.isOn(state), o.str("name")?.ifBlank { null })
        }
    }

    /** The body a switch PUT carries: the `did` and a `[state,"","OK",""]` status. */
    fun set(did: String, on: Boolean) =
        """{"did":${quoted(did)},"status":["${if (on) "ON" else "OFF"}","","OK",""],"type":"outlet"}"""
}
