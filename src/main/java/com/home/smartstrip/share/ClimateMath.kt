/*
 * Works out shared day and night air temperature and humidity settings for a group of species,
 * plus warnings about the compromise. blend maps each species to its ranges and passes them
 * through meet, which returns a shared band and the gap left over. outside then measures each
 * species against that result. The gaps decide whether the group is flagged as poor.
 */
package com.home.smartstrip.share

import kotlin.math.roundToInt

/** What a group of species can share: the ranges that meet all of them, and
 *  how far outside those ranges each one sits. */
object ClimateMath {

    // How far the middle of [got] sits outside [want]. Zero means it's
    // inside; otherwise the distance to the nearest edge of [want].
    private fun outside(want: Range, got: Range): Double = when {
        got.mid < want.lo -> want.lo - got.mid
        got.mid > want.hi -> got.mid - want.hi
        else -> 0.0
    }

    // The overlap of all [ranges], with a shortfall of zero. When they don't
    // overlap, a band of ±[halfWidth] around the middle of the gap, with the
    // size of the gap as the shortfall.
    fun meet(ranges: List<Range>, halfWidth: Double): Pair<Range, Double> {
        // These folds take the highest lower edge and the lowest upper edge; first() throws on an
        // empty list, so callers must pass at least one range. For [20,28] and [24,30] this gives
        // lo 24 and hi 28, which is an overlap.
        val lo = ranges.drop(1).fold(ranges.first().lo) { acc, r -> maxOf(acc, r.lo) }
        val hi = ranges.drop(1).fold(ranges.first().hi) { acc, r -> minOf(acc, r.hi) }
        if (lo <= hi) return Range(lo, hi) to 0.0
        // For [20,24] and [27,30], lo is 27 and hi is 24, so the middle is 25.5; halfWidth 0.6
        // gives 24.9–26.1, and the shortfall is 3.0.
        val mid = (lo + hi) / 2
        return Range(mid - halfWidth, mid + halfWidth) to (lo - hi)
    }

    fun blend(species: List<Species>): Blend? {
        // Returning null here also keeps meet from being called on an empty list.
        if (species.isEmpty()) return null
        val (day, dayGap) = meet(species.map { it.dayAirC() }, 0.6)
        val (night, nightGap) = meet(species.map { it.nightAirC() }, 0.6)
        // Any species whose active value isn't exactly "night" counts as daytime, including other
        // values.
        val byDay = species.filter { it.active != "night" }
        val byNight = species.filter { it.active == "night" }
        val split = byDay.isNotEmpty() && byNight.isNotEmpty()
        // When the group splits, the daytime humidity is met by the day-active species alone.
        val (hum, humGap) = meet((if (split) byDay else species).map { it.humidityRange() }, 4.0)
        // After dark it's meeting the nocturnal animals' needs. Unless the
        // group splits, the daytime figure stands for both.
        val (nightHum, nightHumGap) = if (split) {
            meet(byNight.map { it.humidityRange() }, 4.0)
        } else hum to humGap
        val warnings = mutableListOf<String>()
        // The ranges above are where the group can meet. They hide how far
        // each species is from its own range, so name it.
        if (species.size > 1) for (s in species) {
            val t = outside(s.dayAirC(), day)
            val mine = if (split && s.active == "night") nightHum else hum
            val h = outside(s.humidityRange(), mine)
            // Temperature is reported from half a degree off, humidity from one point off. A
            // difference of t°C is t*9/5°F with no offset, so 1.5°C reads as 3°F.
            if (t >= 0.5) {
                val side = if (day.mid < s.dayAirC().lo) "cooler" else "warmer"
                warnings += "${s.common}: the daytime middle is about ${(t * 9 / 5).roundToInt()}°F (${"%.1f".format(t)}°C) $side than its recommended range."
            }
            if (h >= 1.0) {
                val side = if (mine.mid < s.humidityRange().lo) "drier" else "damper"
                warnings += "${s.common}: about ${h.roundToInt()} points $side than its recommended ${s.humidity[0]}–${s.humidity[1]}% humidity."
            }
        }
        // A group counts as poor when its gaps pass these limits: 3°C by day, 4°C at night, or 15
        // humidity points.
        val poor = dayGap > 3.0 || nightGap > 4.0 || humGap > 15.0 || nightHumGap > 15.0
        if (split && nightHum != hum) warnings += "Humidity changes through the day: " +
            "${hum.lo.roundToInt()}–${hum.hi.roundToInt()}% while the lights are on for " +
            byDay.joinToString(" and ") { it.common.lowercase() } +
            ", ${nightHum.lo.roundToInt()}–${nightHum.hi.roundToInt()}% after dark for " +
            byNight.joinToString(" and ") { it.common.lowercase() } + "."
        // The notice is inserted at index 0 so it comes before the per-species lines.
        if (poor) warnings.add(0,
            "These animals need noticeably different conditions. The middle setting is a compromise none of them is fully comfortable in; separate tanks would be kinder.")
        return Blend(day, night, hum, warnings, poor, nightHum)
    }
}
