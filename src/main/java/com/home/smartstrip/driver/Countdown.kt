/*
 * Turns device rules into countdowns: nextTime finds when a rule next fires, seconds picks the
 * soonest firing for one outlet and turns it into a grace-padded delay only when it would change
 * that outlet's state, and timerDp finds the status dp that holds a channel's countdown.
 */
package com.home.smartstrip.driver

import java.time.Duration
import java.time.ZonedDateTime
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.intOrNull

object Countdown {
    /** Seconds added to every computed countdown. */
    const val GRACE_S = 90
    const val MAX_S = 86400

    /** The next time [rule] fires, always after [from]. */
    fun nextTime(rule: DeviceRule, from: ZonedDateTime): ZonedDateTime {
        var c = from.withHour(rule.hour).withMinute(rule.minute).withSecond(0).withNano(0)
        // A time equal to from counts as already passed, so a rule set for exactly now moves to
        // the next day.
        if (!c.isAfter(from)) c = c.plusDays(1)
        // dayOfWeek.value is 1 for Monday, which matches index 0 of days.
        while (!rule.days[c.dayOfWeek.value - 1]) c = c.plusDays(1)    // next enabled weekday
        return c
    }

    /**
     * Seconds until the soonest rule for [outlet] fires, plus [GRACE_S], when that rule switches the outlet away from
     * [isOn]. 0 when there is no rule, the soonest rule keeps the current state, or the result is outside 1..[MAX_S].
     */
    fun seconds(rules: List<DeviceRule>, outlet: String, isOn: Boolean, now: ZonedDateTime): Int {
        val soonest = rules.asSequence()
            .filter { it.outletId == outlet }
            .map { r -> r to nextTime(r, now) }
            .minByOrNull { (_, t) -> t } ?: return 0
        if (soonest.first.on == isOn) return 0
        // For example, with now at 07:00 and a rule at 07:30, the result is 1800 + 90 = 1890.
        val s = Duration.between(now, soonest.second).seconds + GRACE_S
        return if (s in 1..MAX_S) s.toInt() else 0
    }

    /** The countdown dp (`8 + n`) for channel [outlet], if [status] reports a numeric value there. */
    fun timerDp(outlet: String, status: Map<String, JsonElement>): String? {
        val n = outlet.toIntOrNull() ?: return null
        if (n !in 1..8) return null
        // Channel 1 maps to dp "9" and channel 8 maps to dp "16".
        val dp = (8 + n).toString()
        // Only a non-string primitive holding an int counts as a countdown.
        val v = status[dp] as? JsonPrimitive
        return dp.takeIf { v != null && !v.isString && v.intOrNull != null }
    }
}
