/*
 * Lists and switches the on/off devices of a Domoticz server through its JSON web API. Every
 * request goes through get, which builds the URL from the base address, adds Basic authentication
 * only when a user name is set, and parses the reply leniently. Both public calls run inside io,
 * labelled with the server address. outlets tries the command route first and uses the plain
 * devices route when that one fails.
 */
package com.home.smartstrip.driver

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject

/** Domoticz: lists on/off switches, works with or without credentials. */
class DomoticzDriver(host: String, private val user: String, private val pass: String) : StripDriver {

    private val base = Http.baseUrl(host)

    private fun headers(): Map<String, String> =
        if (user.isNotBlank()) mapOf("Authorization" to Http.basicAuth(user, pass)) else emptyMap()

    private fun get(query: String): JsonObject =
        lenient.parseToJsonElement(Http.get("$base/json.htm?$query", headers(), 8000)).jsonObject

    override suspend fun outlets(): List<Outlet> = io("Domoticz at $base") {
        val viaCommand = runCatching { get("type=command&param=getdevices&filter=light&used=true") }.getOrNull()
        // The fallback is used when the first request threw or Domoticz.refused flags its reply.
        val data = if (viaCommand != null && !Domoticz.refused(viaCommand)) viaCommand else get("type=devices&filter=light&used=true")
        Domoticz.outlets(data).ifEmpty { throw DriverException("Domoticz has no on/off switches") }
    }

    override suspend fun setOutlet(id: String, on: Boolean) = io("Domoticz at $base") {
        val reply = get("type=command&param=switchlight&idx=${Http.enc(id)}&switchcmd=${if (on) "On" else "Off"}")
        if (Domoticz.refused(reply))
            // Shows the server's message when it has one, and otherwise a hint.
            throw DriverException("Domoticz refused: ${reply.str("message")?.takeIf { it.isNotBlank() } ?: "is the switch protected?"}")
    }
}
