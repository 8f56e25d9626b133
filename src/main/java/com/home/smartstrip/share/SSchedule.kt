/*
 * Serializable timed on/off entry whose weekday bitmask decides which days it applies.
 */
package com.home.smartstrip.share

import java.time.DayOfWeek
import kotlinx.serialization.Serializable

@Serializable
data class SSchedule(
    val id: Long,
    val dpId: String,
    val turnOn: Boolean,
    val hour: Int,
    val minute: Int,
    val daysMask: Int = 0,   // 0 = every day; otherwise OR of 1 << (DayOfWeek.value - 1)
    val enabled: Boolean = true,
    val deviceId: Long = 1L,
) {
    /**
     * Wednesday (value 3) tests bit 2, so mask 4 matches Wednesday alone.
     */
    fun runsOn(day: DayOfWeek): Boolean =
        daysMask == 0 || (daysMask shr (day.value - 1)) and 1 == 1
}
