/*
 * Talks to one Sonoff unit in DIY mode over its local HTTP API. outlets posts to /zeroconf/info,
 * and setOutlet posts the path and body that SonoffDiy.body picks. Each call is wrapped in io,
 * labelled with the unit's base URL.
 */
package com.home.smartstrip.driver

import kotlinx.serialization.json.jsonObject

/**
 * Sonoff in DIY (open) local mode: plain POSTs to the unit's `/zeroconf` endpoints, on port 8081
 * unless the host names one. [SonoffDiy] makes sense of the answers.
 */
class SonoffDiyDriver(host: String) : StripDriver {

    /**
     * Port 8081 is appended only when no colon follows the scheme. A bare host gets :8081, while a
     * host already written as host:port is kept as given.
     */
    private val base = Http.baseUrl(
        if (':' in host.substringAfter("://")) host else "$host:8081")

    override suspend fun outlets(): List<Outlet> = io("Sonoff at $base") {
        val reply = lenient.parseToJsonElement(
            Http.post("$base/zeroconf/info", """{"deviceid":"","data":{}}""")).jsonObject
        SonoffDiy.outlets(reply)
    }

    override suspend fun setOutlet(id: String, on: Boolean) = io("Sonoff at $base") {
        val (path, body) = SonoffDiy.body(id, on)
        // A reply that can't be read still counts as accepted; only a DriverException fails the write.
        runCatching { lenient.parseToJsonElement(Http.post("$base/zeroconf/$path", body)).jsonObject }
            .getOrElse { if (it is DriverException) throw it else null }?.let { SonoffDiy.check(it) }
        Unit
    }
}
