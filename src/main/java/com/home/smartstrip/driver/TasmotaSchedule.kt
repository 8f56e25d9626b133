/*
 * Builds Tasmota Timer command strings from DeviceRule values and checks device replies for which
 * rules took hold. countMatching assumes rule i sits in slot i+1 and calls holds for each rule;
 * holds locates the slot object through timerIn, then compares only the enable flag and the time.
 */
package com.home.smartstrip.driver

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Encodes timed rules as Tasmota `Timer1..Timer16`.
 * Format of a command: `Timer1 {"Enable":1,"Mode":0,"Time":"HH:mm","Window":0,"Days":"1111111","Repeat":1,"Output":1,"Action":1}`
 *
 * - `Days`: a string of 7 characters, **Sunday first** ("1111111" = every day).
 *   That is the reverse of our model (Monday→Sunday) → it has to be reordered.
 * - `Output`: the relay number (1-based, our `outletId` = "1".."4").
 * - `Action`: 1 = ON, 0 = OFF.
 * - `Mode` 0 = plain time of day; `Window` left at 0.
 */
object TasmotaSchedule {

    /** Number of Tasmota Timer slots (1..16). */
    const val LIMIT = 16

    /** days (Monday→Sunday) → Tasmota string (Sunday→Saturday). */
    fun days(rule: DeviceRule): String {
        // rule.days = [Mon, Tue, Wed, Thu, Fri, Sat, Sun]; Tasmota = [Sun, Mon, ..., Sat]
        val reordered = listOf(rule.days[6]) + rule.days.subList(0, 6)
        // Needs at least seven day flags or the indexing throws; for Monday to Friday only,
        // reordered is false, five trues, false, giving 0111110.
        return reordered.joinToString("") { if (it) "1" else "0" }
    }

    /** Timer command for slot [slot] (1..16) encoding [rule]. */
    fun timer(slot: Int, rule: DeviceRule): String {
        val days = days(rule)
        // A non-numeric outletId falls back to relay 1.
        val output = rule.outletId.toIntOrNull() ?: 1
        val action = if (rule.on) 1 else 0
        // For slot 2 at 7:05 on outlet 3 turning off, this yields Time 07:05, Output 3, Action 0;
        // hour and minute are zero-padded but not range-checked.
        return "Timer$slot {\"Enable\":1,\"Mode\":0,\"Time\":\"%02d:%02d\",\"Window\":0,\"Days\":\"%s\",\"Repeat\":1,\"Output\":%d,\"Action\":%d}"
            .format(rule.hour, rule.minute, days, output, action)
    }

    /** Command that disables/clears slot [slot]. */
    fun clear(slot: Int): String = "Timer$slot {\"Enable\":0}"

    /** Finds the Timer object in a `Timer<slot>` reply, accepting the flat form or one
     *  nested under a context key (firmware variance). */
    fun timerIn(reply: JsonObject, slot: Int): JsonObject? {
        (reply["Timer$slot"] as? JsonObject)?.let { return it }
        // Fallback: looks for `Timer<slot>` under each top-level object value.
        return reply.values.firstNotNullOfOrNull { (it as? JsonObject)?.get("Timer$slot") as? JsonObject }
    }

    /** Does the slot answer with a rule in place (enabled, same time as [rule])? */
    fun holds(reply: JsonObject, slot: Int, rule: DeviceRule): Boolean {
        val obj = timerIn(reply, slot) ?: return false
        // Enable counts as on for 1 or true in any case; a missing key gives null, which fails
        // both tests.
        val enabled = obj["Enable"]?.jsonPrimitive?.content.let { it == "1" || it.equals("true", true) }
        if (!enabled) return false
        val time = obj["Time"]?.jsonPrimitive?.content
        // Days, Output and Action are not compared, so a slot with the same time but another
        // outlet or action still matches.
        return time == "%02d:%02d".format(rule.hour, rule.minute)
    }

    /** How many of [rules] are present in [reply] (rule i in slot i+1). */
    fun countMatching(reply: JsonObject, rules: List<DeviceRule>): Int =
        rules.withIndex().count { (i, r) -> holds(reply, i + 1, r) }
}
