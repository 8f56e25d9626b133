/*
 * Drives a Raspberry Pi relay service through TanksidePi calls, each authenticated with the shared
 * key. Both outlets and setOutlet first require a non-blank key. Next they push the relay template
 * once per instance. Only then do they call the relays endpoints.
 */
package com.home.smartstrip.driver

/**
 * Driver for a Raspberry Pi running the TanksidePi service. Auth is the
 * controller's shared key (see "Connect to the Pi").
 *
 * [relays] is PUT to /config once per driver instance before first use.
 * Writes are verified against the relay states the reply reports.
 */
class PiDriver(
    private val host: String,
    private val key: String,
    private val relays: String,
) : StripDriver {

    /** Set once the relay map has been pushed. */
    @Volatile private var pushed = false

    /** First-use push of the template relays. */
    private fun ensureRelays() {
        // With a blank template, nothing is sent and pushed stays false, so this returns early on
        // every call.
        if (pushed || relays.isBlank()) return
        TanksidePi.call("PUT", host, "/config", key, TanksidePi.relaysBody(TanksidePi.parseRelays(relays)))
        // This is set only after the PUT returns, so a push that throws is attempted again on the
        // next use.
        pushed = true
    }

    private fun needKey() {
        if (key.isBlank()) throw DriverException(
            "This Raspberry Pi has not been connected yet. Tap Connect to the Pi first.",
        )
    }

    override suspend fun outlets(): List<Outlet> {
        needKey()
        ensureRelays()
        return TanksidePi.parseOutlets(TanksidePi.call("GET", host, "/relays", key))
    }

    override suspend fun setOutlet(id: String, on: Boolean) {
        needKey()
        ensureRelays()

        // Verify against the states in the reply rather than trusting the call alone.
        val after = TanksidePi.parseOutlets(
            TanksidePi.call("POST", host, "/relays/$id", key, """{"on":$on}"""),
        )
        val s = after.firstOrNull { it.dpId == id }
        // If the reply omits the relay, s is null and null != on, so this also throws. Only a
        // reply listing id with the requested state passes.
        if (s?.on != on) throw DriverException("The Raspberry Pi did not switch that relay")
    }
}
