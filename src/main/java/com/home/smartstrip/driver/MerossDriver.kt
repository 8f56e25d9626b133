/*
 * Drives one strip by POSTing signed messages to the host's `/config` and unwrapping each reply
 * through `Meross.payload`. `outlets` reads System.All and rejects an empty port list, while
 * `setOutlet` sends ToggleX. Both run inside `io`, so failures surface as `DriverException`.
 */
package com.home.smartstrip.driver

import kotlinx.serialization.json.JsonObject

/** Talks to one Meross strip over HTTP. */
class MerossDriver(host: String, private val key: String) : StripDriver {

    /**
     * This URL serves as both the POST target and the header's `from` field.
     */
    private val url = "${Http.baseUrl(host)}/config"

    /**
     * The key is trimmed before signing, so stray whitespace around it does not change the sign.
     */
    private fun send(namespace: String, method: String, payload: String): JsonObject =
        Meross.payload(Web.call("POST", url, Meross.message(namespace, method, payload, key.trim(), url)).text)

    override suspend fun outlets(): List<Outlet> = io("Meross device at $url") {
        val outlets = Meross.outlets(send(Meross.ALL, "GET", """{"all":{}}"""))
        if (outlets.isEmpty()) throw DriverException("This Meross device has nothing to switch")
        outlets
    }

    override suspend fun setOutlet(id: String, on: Boolean) = io("Meross device at $url") {
        // A non-numeric id falls back to channel 0. The reply payload is discarded, but
        // `Meross.payload` still throws if the device refused.
        send(Meross.TOGGLE, "SET", Meross.toggle(id.toIntOrNull() ?: 0, on))
        Unit
    }
}
