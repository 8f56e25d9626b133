/*
 * Keeps each outlet's countdown timer on a device in step with a list of rules, reading status and
 * writing data-point values through a DpPort. arm learns which countdown dp belongs to each
 * boolean outlet, asks Countdown.seconds for the wanted value, and writes only real changes; clear
 * zeroes every running countdown. before and after bracket a command on one outlet: before zeroes
 * its countdown, and after sets it again from the new state. All methods share the rules, the
 * learned outlet-to-dp map and the armed set.
 */
package com.home.smartstrip.driver

import java.time.ZonedDateTime
import java.util.Collections
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.intOrNull

/**
 * The driver-owned, real-device backup timer ([BackupTimer]).
 *
 * The timer dp id is **learned live** from the status feed ([Countdown.timerDp]).
 */
class TuyaBackupTimer(private val port: DpPort) : BackupTimer {
    @Volatile private var rules: List<DeviceRule> = emptyList()
    /**
     * Stays null until learn first runs (from arm, clear or before), and after does nothing while
     * it is null.
     */
    @Volatile private var timers: Map<String, String>? = null   // outlet → its countdown dp

    /** Outlets we currently hold an armed backup timer on.  Tracked here rather than inferred
     *  from the status feed. */
    private val armed = Collections.synchronizedSet(HashSet<String>())

    override fun remember(rules: List<DeviceRule>) { this.rules = rules }

    /** Learn each switch outlet's countdown dp from the device status and return the mapping.
     *  Also caches it for the `before`/`after` intercept. */
    private fun learn(status: Map<String, JsonElement>): Map<String, String> =
        status.keys.mapNotNull { id -> (status[id] as? JsonPrimitive)?.booleanOrNull?.let { on -> Countdown.timerDp(id, status)?.let { id to it } } }
            .toMap().also { timers = it }

    override suspend fun arm(rules: List<DeviceRule>, now: ZonedDateTime): Int {
        this.rules = rules
        val status = port.status()
        val learned = learn(status)
        val live = rules.map { it.outletId }.toSet()
        val out = mutableMapOf<String, JsonElement>()
        var timed = 0
        // Walk every outlet with a timer dp that a rule names or that we still hold armed, so a
        // timer whose rule is gone gets zeroed rather than left running.
        for (id in learned.keys) {
            if (id !in live && id !in armed) continue
            val on = (status[id] as JsonPrimitive).booleanOrNull ?: continue
            val seconds = Countdown.seconds(rules, id, on, now)
            // A missing or non-integer countdown reads as 0.
            val current = (status[learned.getValue(id)] as? JsonPrimitive)?.intOrNull ?: 0
            // An outlet counts as armed even when no write follows. For example, 300 wanted
            // against 290 running differs by 10, so nothing is written.
            if (seconds > 0) { timed++; armed.add(id) } else armed.remove(id)
            // Only write a genuine change — countdown drift of 20s or less is ignored, but a
            // countdown that should stop is always zeroed.
            if (kotlin.math.abs(seconds - current) > 20 || (seconds == 0 && current > 0)) out[learned.getValue(id)] = JsonPrimitive(seconds)
        }
        if (out.isNotEmpty()) port.set(out)
        return timed
    }

    override suspend fun clear() {
        // Zero every countdown the device reports as running, whether or not we remember arming it.
        // Only clear what was actually running — never write a zero onto a timer already off.
        val status = port.status()
        // The learned dp values are filtered to those whose current count is above 0, and each is
        // mapped to 0.
        val out = learn(status).values.filter { ((status[it] as? JsonPrimitive)?.intOrNull ?: 0) > 0 }.associateWith { JsonPrimitive(0) }
        if (out.isNotEmpty()) port.set(out)
        // armed is emptied even when nothing needed writing.
        armed.clear()
    }

    /** Before a command, clear only THIS outlet's countdown; `after()` re-arms it. */
    suspend fun before(outlet: String) {
        if (outlet !in armed && rules.none { it.outletId == outlet }) return
        // The cached map is used first, and a fresh status read is the fallback.
        val dp = (timers ?: learn(port.status()))[outlet] ?: return
        port.set(mapOf(dp to JsonPrimitive(0)))
        armed.remove(outlet)
    }

    /** Re-arm this outlet's backup timer from its CURRENT target state. */
    suspend fun after(outlet: String, isOn: Boolean, now: ZonedDateTime = ZonedDateTime.now()) {
        val dp = timers?.get(outlet) ?: return
        val seconds = Countdown.seconds(rules, outlet, isOn, now)
        // With 0 seconds the countdown stays at the zero written by before, and the outlet remains
        // unarmed.
        if (seconds > 0) { port.set(mapOf(dp to JsonPrimitive(seconds))); armed.add(outlet) }
    }
}
