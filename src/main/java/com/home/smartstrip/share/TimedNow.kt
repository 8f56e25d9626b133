/*
 * Computes from timed on/off events which outlets should be on now, and judges whether an outlet
 * is warming by its light job or name. Enabled events are grouped per "deviceId/dpId" key. Each
 * group then resolves to its latest event today, or else yesterday's latest.
 */
package com.home.smartstrip.share

/**
 * Works out which outlets should be on right now from their timed events.
 */
object TimedNow {

    data class Event(
        val deviceId: Long,
        val dpId: String,
        val on: Boolean,
        val minuteOfDay: Int,
        val daysMask: Int = 0,
        val enabled: Boolean = true,
    )

    /**
     * The set of "deviceId/dpId" keys that should be ON at `day` (1..7) and
     * `minute` of the day. Each outlet follows its latest enabled event at or
     * before `minute` on `day`; if there is none, it follows its latest event
     * of the previous day (day 1 wraps to 7).
     */
    fun on(events: List<Event>, day: Int, minute: Int): Set<String> =
        events.filter { it.enabled }.groupBy { "${it.deviceId}/${it.dpId}" }
            .mapNotNull { (key, mine) ->
                val latest =
                    mine.filter { runsOn(it, day) && it.minuteOfDay <= minute }
                        .maxByOrNull { it.minuteOfDay }
                        ?: run {
                            // For example, day 1 gives 7 and day 4 gives 3. Yesterday's latest
                            // event is taken whatever its minute.
                            val yesterday = if (day == 1) 7 else day - 1
                            mine.filter { runsOn(it, yesterday) }
                                .maxByOrNull { it.minuteOfDay }
                        }
                // Outlets with no matching event, or whose latest event is off, are left out of
                // the set.
                if (latest?.on == true) key else null
            }.toSet()

    /** Whether the outlet counts as a warming one, judged by its light job and its name. */
    fun warms(outletName: String): Boolean {
        val n = outletName.lowercase()
        // The split on space, hyphen and underscore makes only a whole "che" token match.
        return LightPlans.jobFor(outletName) == LightPlans.UVB ||
            listOf("bask", "ceramic").any { it in n } ||
            "che" in n.split(*" -_".toCharArray())
    }

    // A mask of 0 means every day; otherwise bit (d - 1) marks day d.
    private fun runsOn(e: Event, d: Int) =
        e.daysMask == 0 || (e.daysMask shr (d - 1)) and 1 == 1
}
