/*
 * Lists and switches Govee plugs through the key service. The filtered device list is fetched once
 * and kept, and each plug's state is read into a short-lived cache. setOutlet sends a PUT control
 * request and updates that cache without reading the state back.
 */
package com.home.smartstrip.driver

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject

/**
 * Govee smart plugs, over Govee's key service. State is read once and
 * cached briefly.
 */
class GoveeDriver(key: String) : StripDriver {
    private val headers = mapOf("Govee-API-Key" to key.trim())
    private val cache = OutletCache(90_000L)
    private var devices: List<GoveeApi.Dev>? = null

    private fun get(path: String): JsonObject =
        lenient.parseToJsonElement(Http.get("${GoveeApi.BASE}$path", headers, 10_000)).jsonObject

    override suspend fun outlets(): List<Outlet> = io("Govee") {
        cache.get() ?: run {
            // An empty list is stored too, so later calls throw again without asking /devices.
            val devs = devices ?: GoveeApi.devices(get("/devices")).also { devices = it }
            if (devs.isEmpty()) {
                throw DriverException("Govee's key service found no plugs on this account. It covers the H5080, H5081 and H5001 plugs only.")
            }
            // Plugs that do not report state are shown as off.
            readEach(devs) { d ->
                val on = d.readable && GoveeApi.isOn(
                    get("/devices/state?device=${Http.enc(d.device)}&model=${Http.enc(d.model)}"))
                listOf(Outlet(GoveeApi.id(d), on, d.name))
            }.also { cache.put(it) }
        }
    }

    override suspend fun setOutlet(id: String, on: Boolean) {
        io("Govee") {
            // An ID such as H5080|dev1 splits into model H5080 and device dev1, and the name is
            // left empty because control does not send it.
            val d = GoveeApi.Dev(id.substringAfter('|'), id.substringBefore('|'), "")
            Http.send("PUT", "${GoveeApi.BASE}/devices/control", GoveeApi.control(d, on), headers, timeoutMs = 10_000)
            // The cache takes the commanded state instead of a fresh read.
            cache.flip(id, on)
        }
    }
}
