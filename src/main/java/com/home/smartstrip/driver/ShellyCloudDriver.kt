/*
 * Drives Shelly Cloud relays as a StripDriver. Every HTTP call goes through post, which waits its
 * turn for the auth key and then adds that key to the form body. outlets serves a 30-second cached
 * list or reads each entered device ID and caches the combined result. setOutlet sends a relay
 * command and then updates the cached entry.
 */
package com.home.smartstrip.driver

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.jsonObject

/** Shelly Cloud. Each entered device ID is queried separately; every request is paced per
 *  auth key — see [ShellyCloud.pace]. */
class ShellyCloudDriver(server: String, key: String, ids: String) : StripDriver {
    private val base = Http.baseUrl(server, "https")
    private val key = key.trim()
    private val ids = HassParser.entityList(ids)
    private val cache = OutletCache(30_000)

    /** Paced per request. */
    private fun post(path: String, vararg pairs: Pair<String, String>): JsonObject {
        ShellyCloud.pace(key)
        // auth_key is appended after the caller's pairs, so every form carries it.
        return lenient.parseToJsonElement(Http.post("$base$path",
            ShellyCloud.form(*pairs, "auth_key" to key),
            contentType = "application/x-www-form-urlencoded", timeoutMs = 10_000)).jsonObject
    }

    override suspend fun outlets(): List<Outlet> = io("Shelly Cloud") {
        cache.get() ?: run {
            // No device IDs means a configuration error before any request is sent.
            if (ids.isEmpty()) throw DriverException(
                "Enter the device ID shown in the Shelly app under Device information")
            val out = readEach(ids) { id ->
                ShellyCloud.outlets(id, post("/device/status", "id" to id))
            }
            // An empty result is thrown as an error and never cached, so the next call queries
            // again.
            if (out.isEmpty()) throw DriverException("Shelly Cloud returned no relays for that device")
            cache.put(out); out
        }
    }

    override suspend fun setOutlet(id: String, on: Boolean) = io("Shelly Cloud") {
        // For id "abc:1", dev is "abc" and channel is "1". An id without a colon is used whole as
        // the device, with channel "0".
        val dev = id.substringBefore(':')
        val reply = post("/device/relay/control",
            "id" to dev, "channel" to id.substringAfter(':', "0"), "turn" to if (on) "on" else "off")
        if ((reply["isok"] as? JsonPrimitive)?.booleanOrNull == false)
            throw DriverException("Shelly Cloud refused the command")
        // Reached only when the reply did not explicitly refuse the command.
        cache.flip(id, on)
    }
}
