/*
 * Controls SmartThings switches over HTTPS with a bearer token, using SmartThingsApi to read
 * replies and build commands. outlets lists the account's devices once per driver, reads each
 * outlet's switch status, and caches the result for 30 s. setOutlet posts a command and then
 * passes the new state to the cache's flip, so a following outlets call within the cache window
 * reflects it without refetching.
 */
package com.home.smartstrip.driver

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject

/**
 * Switches held by a SmartThings account, driven through the SmartThings cloud API with a
 * bearer token.
 */
class SmartThingsDriver(token: String) : StripDriver {

    /**
     * Whitespace around the token is trimmed before it goes into the header.
     */
    private val headers = mapOf("Authorization" to "Bearer ${token.trim()}")
    private val cache = OutletCache(30_000)

    /** `id → name` for every switch-capable component, fetched once. */
    private var devices: List<Pair<String, String>>? = null

    private fun getUrl(url: String): JsonObject =
        lenient.parseToJsonElement(Http.get(url, headers, 10_000)).jsonObject

    private fun get(path: String): JsonObject = getUrl("${SmartThingsApi.BASE}$path")

    private fun listAll(): List<Pair<String, String>> {
        val all = mutableListOf<Pair<String, String>>()
        var url: String? = "${SmartThingsApi.BASE}/devices?capability=switch"
        var pages = 0
        // Paging stops after the tenth page even when a next link remains, because pages++ is
        // compared before it increments.
        while (url != null && pages++ < 10) {
            val page = getUrl(url)
            all += SmartThingsApi.devices(page)
            // Follow only same-origin links, so a hostile "next" can't walk us off-host.
            url = SmartThingsApi.nextPage(page)?.takeIf { it.startsWith("https://api.smartthings.com/") }
        }
        return all
    }

    override suspend fun outlets(): List<Outlet> = io("SmartThings") {
        cache.get()?.let { return@io it }
        // The list is stored only after listAll succeeds, then kept for the driver's lifetime.
        // Switches added to the account later are not seen by this instance.
        val all = devices ?: listAll().also { devices = it }
        if (all.isEmpty()) throw DriverException("This SmartThings account has no switches")
        val out = readEach(all) { (id, name) ->
            val comp = SmartThingsApi.component(id)
            // For outlet d1/outlet1 this reads
            // /devices/d1/components/outlet1/capabilities/switch/status. For a plain d1 it reads
            // component main.
            val status = get("/devices/${id.substringBefore('/')}/components/$comp/capabilities/switch/status")
            listOf(Outlet(id, SmartThingsApi.isOn(status), name))
        }
        cache.put(out); out
    }

    override suspend fun setOutlet(id: String, on: Boolean) = io("SmartThings") {
        // The device part of the id goes in the path and the component in the body. For example,
        // d1/outlet1 posts to /devices/d1/commands with component outlet1.
        Http.post("${SmartThingsApi.BASE}/devices/${id.substringBefore('/')}/commands",
            SmartThingsApi.command(on, SmartThingsApi.component(id)), headers, timeoutMs = 10_000)
        cache.flip(id, on)   // don't let the 30 s cache argue with a switch the user just threw
    }
}
