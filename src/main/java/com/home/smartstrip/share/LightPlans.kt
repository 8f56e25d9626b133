/*
 * Turns a list of species into a daily timetable for smart-strip outlets, and then into switch
 * lines. plan() takes the longest day length among the species, centres that day window on midday,
 * and fills it with daylight, heat, optional UVB, two mistings and airing gaps between them, plus
 * written notes. lines() matches each free outlet's name to a job through jobFor and copies every
 * timed entry of that job. rightNow() groups those lines per switch and asks Timed.covers whether
 * any of them is on. The calls run in that order: plan, then lines, then rightNow.
 */
package com.home.smartstrip.share

object LightPlans {
    const val VERSION = 6

    // Job keys; title() gives their wording.
    const val DAYLIGHT = "daylight"
    const val UVB = "uvb"
    const val MIST = "mist"
    const val AIR = "air"
    const val HEAT = "heat"
    const val RAIN = "rain"

    // Airing gaps around misting, in minutes.
    const val FAN_BEFORE = 5
    const val FAN_AFTER = 15
    const val FAN_SHORTEST = 15

    val STANDARD_NAMES = listOf("LED", "uv", "heater", "fogger", "fan", "monitor", "mister")

    data class Line(
        val deviceId: Long,
        val dpId: String,
        val outlet: String,
        val job: String,
        val on: Int,
        val off: Int,
    )

    /** Plain wording for jobs. */
    fun title(job: String) = when (job) {
        DAYLIGHT -> "Daylight"
        UVB -> "UVB lamp"
        MIST -> "Misting"
        AIR -> "Airing (fan)"
        HEAT -> "Heat"
        RAIN -> "Rain"
        else -> "Airing (fan)"
    }

    // Outlet names that get one of our jobs; anything else we leave alone.
    // Order matters: filters and pumps are left out, heat wins over "fog",
    // and "che" and "mat" only count as whole words.
    fun jobFor(outletName: String): String? {
        val n = outletName.lowercase()
        // Exclusions are checked first, so a name like "mist pump" gets no job rather than MIST.
        if (listOf("pump", "filter").any(n::contains)) return null
        if (listOf("heat", "bask", "ceramic").any(n::contains)) return HEAT
        // Splitting on space, dash and underscore makes "fogger-mat" match "mat" and return HEAT
        // before the fog rule runs, while "chest" does not match "che".
        if (listOf("che", "mat").any { n.split(' ', '-', '_').contains(it) }) return HEAT
        if (n.contains("uv")) return UVB
        // "mister" is tested before the "mist" rule on the next line, so an outlet named "Mister"
        // gets RAIN, not MIST.
        if (listOf("mister", "rain", "spray", "sprink", "drip").any(n::contains)) return RAIN
        if (listOf("fog", "mist", "humid").any(n::contains)) return MIST
        if (listOf("fan", "vent").any(n::contains)) return AIR
        if (listOf("led", "light", "lamp", "day", "sun").any(n::contains)) return DAYLIGHT
        return null
    }

    /**
     * Blank text, or text starting with "not" in any case after trimming, means the species gets
     * no UVB.
     */
    private fun wantsUvb(s: Species) = s.uvb.isNotBlank() && !s.uvb.trim().lowercase().startsWith("not")

    /** Midday in minutes from midnight, an hour later in summer time. */
    fun midday(summerTime: Boolean) = 735 + if (summerTime) 60 else 0 // 12:15

    /**
     * For example, on = 1200 and off = 300 wraps past midnight, so minute 100 is covered and
     * minute 600 is not.
     */
    data class Timed(val job: String, val on: Int, val off: Int) {
        // on == off means all day; on > off wraps past midnight.
        fun covers(minute: Int) =
            if (on == off) true else if (on < off) minute in on until off else minute >= on || minute < off
    }

    data class Plan(val dayStart: Int, val dayEnd: Int, val timed: List<Timed>, val notes: List<String>)

    private fun names(list: List<Species>): String {
        val n = list.map { it.common }
        /**
         * For ["A", "B", "C"] this gives "A, B and C"; a single name is returned as it is, and an
         * empty list gives "".
         */
        return if (n.size <= 1) n.joinToString() else n.dropLast(1).joinToString(", ") + " and " + n.last()
    }

    /** Day length at a group's dates: tropics are flat, the desert changes most. month is 1-12. */
    fun dayHours(group: String, month: Int): Double {
        // A desert group in June gives 12 + 1 × 2 = 14 hours, and a subtropical one in January
        // gives 11. A month outside 1-12 falls to phase 0, which gives 12.
        val phase = when (month) { 11, 12, 1, 2 -> -1; 5, 6, 7, 8 -> 1; else -> 0 } // winter, summer, in between
        val amplitude = when (group) { "tropical" -> 0.0; "subtropical" -> 1.0 ; else -> 2.0 } // desert
        return 12.0 + phase * amplitude
    }

    /**
     * Build a day plan from the species, in minutes from midnight: strip
     * times and plain notes. null when no species are given.
     */
    fun plan(species: List<Species>, month: Int, midday: Int = 13 * 60): Plan? {
        if (species.isEmpty()) return null
        // Daytime animals set the day; night hunters get their own warnings.
        val day = species.filter { it.active != "night" }
        val night = species.filter { it.active == "night" }
        // When every species is nocturnal, all of them set the window, so a plan is still built.
        val forDayWindow = day.ifEmpty { species }
        // The longest day among them, centred on midday.
        val dayHours = forDayWindow.maxOf { dayHours(it.group, month) }
        // With 14 hours and the default midday of 780, dayStart = 780 − 420 = 360 (06:00) and
        // dayEnd = 360 + 840 = 1200 (20:00).
        val dayStart = (midday - dayHours * 30).toInt()
        val dayEnd = (dayStart + dayHours * 60).toInt()

        val timed = mutableListOf<Timed>()
        val notes = mutableListOf<String>()

        // Always-day jobs run the whole window.
        timed += Timed(DAYLIGHT, dayStart, dayEnd)
        timed += Timed(HEAT, dayStart, dayEnd)

        // UVB through the day if any species wants it; a note when only night animals do.
        if (species.any(::wantsUvb)) {
            timed += Timed(UVB, dayStart, dayEnd)
            if (day.none(::wantsUvb)) notes += "UVB here is for animals that come out at night: use a low-output lamp (a 5.0 / 6% tube), not a desert one."
        }

        // Misting: keep very-dry animals' share short. If both dry and wet animals
        // share one tank, misting mostly towards evening raises evening humidity
        // without soaking the dry ones by day.
        val mistingWanted = species.filter { !(it.humidity[0] < 55 && it.humidity[1] < 70) }
        val dry = species.filter { it.humidity[1] <= 50 }
        // With a window of 360 to 1200 and no dry species, the mistings run 390–400 and 1170–1185;
        // with a dry species present, they run 390–395 and 1170–1180.
        val mists = if (mistingWanted.isEmpty()) emptyList() else {
            val morning = if (dry.isEmpty()) 10 else 5
            val evening = if (dry.isEmpty()) 15 else 10
            listOf(
                Timed(MIST, dayStart + 30, dayStart + 30 + morning),
                Timed(MIST, dayEnd - 30, dayEnd - 30 + evening),
            )
        }
        timed += mists
        if (mistingWanted.isNotEmpty() && dry.isNotEmpty())
            notes += "${names(mistingWanted)} want it damp and ${names(dry)} want it dry. Misting is kept short, mostly towards evening, so days stay dry and nights turn humid. Watch the humidity reading for a few days and shorten or lengthen the misting."

        // Airing: only in the gaps between mistings, never while the mist is going.
        var from = dayStart
        // Airing stops 5 minutes before each mist and resumes 15 minutes after it, and any gap
        // under 15 minutes is dropped. With mistings at 390–400 and 1170–1185, this gives AIR
        // 360–385 and 415–1165. No tail is added, because from becomes 1200. With no mistings, a
        // single AIR entry covers the whole window.
        for (m in mists.sortedBy { it.on }) {
            val end = m.on - FAN_BEFORE
            if (end - from >= FAN_SHORTEST) timed += Timed(AIR, from, end)
            from = m.off + FAN_AFTER
        }
        if (dayEnd - from >= FAN_SHORTEST) timed += Timed(AIR, from, dayEnd)

        // Night hunters: their lights stay off at night.
        if (night.isNotEmpty()) notes += "${names(night)} ${if (night.size == 1) "comes" else "come"} out in the dark. Leave every light off at night: a lamp left on keeps them hidden and off their food."

        notes += "Heat on a clock runs all day whatever the temperature, so check the warm end with a thermometer. Once the tank has a sensor, the heater is switched by its readings instead."
        // Tropical groups have the same hours in June and December, so this note appears only when
        // some species belongs to another group.
        if (species.any { dayHours(it.group, 6) != dayHours(it.group, 12) })
            notes += "These are the times for this time of year. Their days are longer in summer and shorter in winter, so look again when the season turns."
        return Plan(dayStart, dayEnd, timed, notes)
    }

    // Sensor role for an outlet's job.
    fun roleFor(outletName: String): String? = when (jobFor(outletName)) {
        HEAT -> ROLE_HEAT
        MIST -> ROLE_HUMIDIFY
        AIR -> ROLE_AIR
        else -> null // daylight, uvb and rain have no role
    }

    /**
     * Lines for every outlet not in busy whose name maps to a job, one per
     * timed entry of that job in the plan.
     */
    fun lines(plan: Plan, outlets: List<Triple<Long, String, String>>, busy: Set<Pair<Long, String>> = emptySet()): List<Line> =
        outlets.filter { Pair(it.first, it.second) !in busy }.flatMap { (device, dp, name) ->
            val job = jobFor(name) ?: return@flatMap emptyList()
            // An outlet can produce several lines, such as one per misting for a fogger. Busy
            // switches and names without a job produce none.
            plan.timed.filter { it.job == job }.map { Line(device, dp, name, job, it.on, it.off) }
        }

    /**
     * Per switch (device, dp): ON if any of its own lines covers the minute.
     */
    fun rightNow(lines: List<Line>, minute: Int): Map<Pair<Long, String>, Boolean> =
        lines.groupBy { it.deviceId to it.dpId }
            .mapValues { (_, mine) -> mine.any { Timed(it.job, it.on, it.off).covers(minute) } }
}
