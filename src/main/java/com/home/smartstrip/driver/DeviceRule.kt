/*
 * Holds one rule's schedule as a weekday bitmask, which countdown code reads through days.
 */
package com.home.smartstrip.driver

/** A device's automation rule, reduced to what a countdown needs: which way it switches, when, and which days. */
data class DeviceRule(val outletId: String, val on: Boolean, val hour: Int, val minute: Int, val daysMask: Int) {
    /** Indexed Monday = 0; bit n of [daysMask] enables day n, and a mask of 0 means every day. */
    val days: List<Boolean> get() = (0..6).map { daysMask == 0 || (daysMask shr it) and 1 == 1 }
    val everyDay: Boolean get() = days.all { it }
}
