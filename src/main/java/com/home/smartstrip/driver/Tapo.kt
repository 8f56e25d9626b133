/*
 * Reads Tapo replies and builds Tapo requests. A reply goes through parse, then result, which
 * rejects a non-zero error_code and unwraps the result object. That object then goes to children
 * for a strip or to single for a lone socket, and either way base64 nicknames are decoded by name.
 * setCommand writes the outgoing request, and the id "0" that single assigns selects the bare
 * set_device_info form.
 */
package com.home.smartstrip.driver

import java.util.Base64
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject

/**
 * Tapo request building and reply parsing.
 *
 * A strip reports every socket as a child device, while a single socket answers
 * get_device_info directly with no children at all.
 */
internal object Tapo {

    /** JSON that tolerates unknown keys and loosely formatted values. */
    private val lenient = Json {
        ignoreUnknownKeys = true
        isLenient = true
    }

    /** Decodes the base64 nickname Tapo uses, or null when the plug has no name set. */
    fun name(b64: String?): String? =
        b64?.takeIf { it.isNotBlank() }
            ?.let { runCatching { String(Base64.getDecoder().decode(it), Charsets.UTF_8) }.getOrNull() }
            ?.takeIf { it.isNotBlank() }

    /** The result object of a reply, or a failure when the plug reported one. */
    fun result(reply: JsonObject): JsonObject {
        // A missing or non-numeric error_code counts as 0, which is success; a reply with
        // error_code -1 throws "answered with error -1".
        val code = (reply["error_code"] as? JsonPrimitive)?.intOrNull ?: 0
        if (code != 0) throw DriverException("The Tapo device answered with error $code")
        // A successful reply with no result object yields an empty object, so children then
        // returns nothing and single reports an unnamed socket that is off.
        return reply["result"] as? JsonObject ?: JsonObject(emptyMap())
    }

    /** The children of a strip, or nothing when the reply has none. */
    fun children(result: JsonObject): List<Outlet> {
        val list = result["child_device_list"] as? JsonArray ?: return emptyList()
        return list.mapNotNull { el ->
            val obj = el as? JsonObject ?: return@mapNotNull null
            // Entries that are not objects or have no device_id are dropped, so the list can be
            // shorter than the one in the reply.
            val id = (obj["device_id"] as? JsonPrimitive)?.content ?: return@mapNotNull null
            // A missing or non-boolean device_on reads as off.
            val on = (obj["device_on"] as? JsonPrimitive)?.booleanOrNull == true
            Outlet(id, on, name((obj["nickname"] as? JsonPrimitive)?.content))
        }
    }

    /** A single socket, which answers get_device_info directly. */
    fun single(info: JsonObject): Outlet {
        val on = (info["device_on"] as? JsonPrimitive)?.booleanOrNull == true
        // "0" is the id that setCommand treats as the plug itself.
        return Outlet("0", on, name((info["nickname"] as? JsonPrimitive)?.content))
    }

    /** The request that turns one outlet of a strip on or off. The id is written as an escaped
        JSON string, so a device reporting an odd one cannot change the request's shape. */
    fun setCommand(id: String, on: Boolean): String {
        val set = """{"method":"set_device_info","params":{"device_on":$on}}"""
        // With id "0" and on true, the bare set_device_info request is sent; with any other id,
        // such as "ab", the same request is wrapped as requestData in control_child.
        return if (id == "0") set
        else """{"method":"control_child","params":{"device_id":${JsonPrimitive(id)},"requestData":$set}}"""
    }

    fun parse(text: String): JsonObject = lenient.parseToJsonElement(text).jsonObject
}
