/*
 * Presents a Tapo plug as a StripDriver. Every request goes through the KLAP session and then
 * through Tapo.parse and Tapo.result, so any non-zero error_code surfaces as a DriverException.
 * outlets records in isStrip whether the device has children and uses that to skip the child query
 * on later calls.
 */
package com.home.smartstrip.driver

import kotlinx.serialization.json.JsonObject

/** A TP-Link Tapo plug or strip, reached through a KLAP session with the given login. */
class TapoDriver(
    host: String,
    user: String,
    pass: String,
) : StripDriver {
    private val klap = KlapClient(host, user, pass)

    // Whether the plug is a strip: null until known. Once it is known to be a single socket,
    // it is no longer asked for children.
    private var isStrip: Boolean? = null

    private suspend fun request(message: String): JsonObject =
        Tapo.result(Tapo.parse(klap.request(message)))

    override suspend fun outlets(): List<Outlet> {
        // Ask for children only when the plug is not known to be a single socket; a failed
        // question counts as no children.
        if (isStrip != false) {
            val answer = runCatching { klap.request("""{"method":"get_child_device_list","params":{"start_index":0}}""") }
            val children = answer.mapCatching { Tapo.children(Tapo.result(Tapo.parse(it))) }.getOrDefault(emptyList())
            if (children.isNotEmpty()) { isStrip = true; return children }
            // Only an unknown device that answered becomes a single socket; one that could not be
            // reached is asked again. A known strip that answers with no children falls through to
            // get_device_info but stays marked as a strip, so it is asked for children again on
            // the next call.
            if (isStrip == null && answer.isSuccess) isStrip = false
        }
        return listOf(Tapo.single(request("""{"method":"get_device_info"}""")))
    }

    override suspend fun setOutlet(id: String, on: Boolean) {
        // The reply is checked only for an error code and is otherwise ignored.
        request(Tapo.setCommand(id, on))
    }
}
