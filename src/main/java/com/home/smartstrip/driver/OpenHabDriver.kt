/*
 * Talks to openHAB's REST API. outlets reads all Switch items as JSON and converts them with
 * OpenHab.outlets, and setOutlet posts ON or OFF as plain text to one item. Both calls run inside
 * io, labelled with the base URL.
 */
package com.home.smartstrip.driver

import kotlinx.serialization.json.jsonArray

/** @param token OPTIONAL — only for instances that enforce authentication. */
class OpenHabDriver(host: String, token: String) : StripDriver {
    private val base = Http.baseUrl(host)
    /**
     * A blank token sends no Authorization header at all.
     */
    private val headers =
        if (token.isNotBlank()) mapOf("Authorization" to "Bearer ${token.trim()}") else emptyMap()

    override suspend fun outlets(): List<Outlet> = io("openHAB at $base") {
        val items =
            lenient.parseToJsonElement(
                Http.get("$base/rest/items?type=Switch", headers, 8000),
            ).jsonArray
        val out = OpenHab.outlets(items)
        if (out.isEmpty()) throw DriverException("openHAB has no Switch items")
        out
    }

    override suspend fun setOutlet(id: String, on: Boolean) {
        io("openHAB at $base") {
            Http.post("$base/rest/items/${Http.enc(id)}", if (on) "ON" else "OFF", headers, "text/plain")
        }
    }
}
