/*
 * Reads and switches Hubitat outlets through the Maker API. Every request runs inside io, so
 * timeouts and parse errors reach the caller as a DriverException that names the hub.
 */
package com.home.smartstrip.driver

import kotlinx.serialization.json.jsonArray

class HubitatDriver(host: String, private val appId: String, private val token: String) : StripDriver {
    private val base = Http.baseUrl(host)

    private fun url(path: String) =
        "$base/apps/api/${Http.enc(appId.trim())}/devices$path?access_token=${Http.enc(token.trim())}"

    override suspend fun outlets(): List<Outlet> = io("Hubitat at $base") {
        val text = Http.get(url("/all"), timeoutMs = 8_000)
        // An empty result counts as a setup error rather than a strip with no outlets.
        Hubitat.outlets(lenient.parseToJsonElement(text).jsonArray)
            .ifEmpty { throw DriverException("No switches are shared with the Maker API app") }
    }

    override suspend fun setOutlet(id: String, on: Boolean) = io("Hubitat at $base") {
        // The reply body is ignored, so success means only that no exception was thrown.
        Http.get(url("/${Http.enc(id)}/${if (on) "on" else "off"}"))
        Unit
    }
}
