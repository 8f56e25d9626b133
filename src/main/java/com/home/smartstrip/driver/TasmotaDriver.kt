/*
 * Drives a Tasmota plug over HTTP. Every operation goes through cmnd, which builds the /cm URL
 * with optional credentials, parses the JSON and throws on a WARNING reply. outlets parses the
 * State reply, and setOutlet sends a Power command. The scheduler writes rules into numbered timer
 * slots from 1 to 16, clears slots left over from the previous store, enables the timers, and
 * reads them back to count matches and read the device clock. The memo it returns is the rule
 * count, which the next store reads back as prior.
 */
package com.home.smartstrip.driver

import java.time.LocalDateTime
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/** A Tasmota plug, driven through the command URL the firmware serves. */
class TasmotaDriver(host: String, private val user: String, private val pass: String) : StripDriver {
    private val base = Http.baseUrl(host)

    override val scheduler: OnDeviceScheduler =
        object : OnDeviceScheduler {
            override suspend fun store(rules: List<DeviceRule>, memo: String): Pair<StoreResult, String> =
                io("Tasmota at $base") {
                    // The limit is checked before anything is written, so 17 rules leave the
                    // device untouched.
                    if (rules.size > TasmotaSchedule.LIMIT) throw DriverException("Tasmota can hold 16 timers at most")
                    // The memo holds how many timers the last store wrote; a corrupt one means
                    // no timers to clear.
                    val prior = memo.toIntOrNull() ?: 0
                    // The rule at index i goes into slot i + 1, and each write is checked against
                    // its own reply. A failure stops the store partway through, with earlier slots
                    // already overwritten and no new memo returned.
                    rules.forEachIndexed { i, rule ->
                        val reply = cmnd(TasmotaSchedule.timer(i + 1, rule))
                        if (!TasmotaSchedule.holds(reply, i + 1, rule))
                            throw DriverException("The Tasmota device did not keep timer ${i + 1}")
                    }
                    // Clear the slots the last store left behind beyond the new rules, so every
                    // timer written above is still here.
                    for (i in (rules.size + 1)..maxOf(rules.size, prior).coerceAtMost(TasmotaSchedule.LIMIT)) {
                        cmnd(TasmotaSchedule.clear(i))
                    }
                    // Turn the device's timers on once all of them are written.
                    if (rules.isNotEmpty()) cmnd("Timers 1")
                    // Read back and count what the device holds.
                    val read = cmnd("Timers")
                    val kept = TasmotaSchedule.countMatching(read, rules)
                    if (kept != rules.size) throw DriverException("The Tasmota device kept $kept of ${rules.size} timers")
                    // The first 19 characters of the Time field are parsed. A missing field or a
                    // bad format gives null, which is then passed to clockOff.
                    val at = runCatching { LocalDateTime.parse(cmnd("Time")["Time"]!!.jsonPrimitive.content.take(19)) }.getOrNull()
                    StoreResult(kept, clockOff(at)) to rules.size.toString()
                }
        }

    private fun cmnd(command: String): JsonObject {
        // Credentials are sent only when a password is set; the user defaults to admin.
        val auth = if (pass.isNotBlank()) "&user=${Http.enc(user.ifBlank { "admin" })}&password=${Http.enc(pass)}" else ""
        val o = lenient.parseToJsonElement(Http.get("$base/cm?cmnd=${Http.enc(command)}$auth")).jsonObject
        // A rejected command comes back with a WARNING field, caught here once rather than in
        // every caller that expects fields back.
        o["WARNING"]?.let { throw DriverException("Tasmota: ${it.jsonPrimitive.content}") }
        return o
    }

    override suspend fun outlets(): List<Outlet> = io("Tasmota at $base") {
        val found = TasmotaParser.outlets(cmnd("State"))
        // A device with no relays is reported as an error rather than as an empty list.
        if (found.isEmpty()) throw DriverException("This Tasmota device has no relays")
        found
    }

    override suspend fun setOutlet(id: String, on: Boolean) {
        // The id is appended directly, so id "2" with on true sends "Power2 On".
        io("Tasmota at $base") { cmnd("Power$id ${if (on) "On" else "Off"}") }
    }
}
