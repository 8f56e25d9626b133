/*
 * Shared climate vocabulary: outlet role names, Fahrenheit and Celsius conversions, and the
 * narrowest temperature range allowed.
 *
 * Holds climate settings as a serializable value and converts them to and from JSON text through
 * the shared Wire.json instance. Day and night are decided from minutes since midnight, including
 * day windows that wrap past midnight, and the effective humidity range is chosen from that.
 * Decoding does not throw: any input it cannot parse yields a default Climate.
 */
package com.home.smartstrip.share

import kotlinx.serialization.Serializable

/** Names of the climate roles an outlet can take. */
const val ROLE_HEAT = "heat"
const val ROLE_COOL = "cool"
const val ROLE_HUMIDIFY = "humidify"
const val ROLE_DRY = "dry"
const val ROLE_AIR = "air"

/** Fahrenheit to Celsius. */
fun fToC(f: Double): Double = (f - 32) * 5 / 9

/**
 * Inverse of fToC; for example, 20 °C gives 20 * 9 / 5 + 32 = 68 °F.
 */
fun cToF(c: Double): Double = c * 9 / 5 + 32

/** The smallest width, in degrees Celsius, a temperature range may span. */
const val MIN_TEMP_WIDTH_C = 2.0

/**
 * Climate settings.
 *
 * All temperatures/humidity are a [Range]; any field may be null = "no range
 * set". Times are given in minutes since midnight [0..1439]; the day runs from
 * [dayStart] to [dayEnd], all the rest is night. A night humidity without a value
 * takes the day's.
 */
@Serializable
data class Climate(
    /** The species this rule is for. */
    val species: List<String> = emptyList(),
    /** The master switch: off = climate control is off. */
    val enabled: Boolean = false,
    val dayStart: Int = 7 * 60,          // 07:00
    val dayEnd: Int = 19 * 60,           // 19:00
    val dayTempC: Range? = null,
    val nightTempC: Range? = null,
    val humidity: Range? = null,         // base humidity, %
    val rules: List<ClimateRule> = emptyList(),          // "if X then Y" rules
    /** The humidity override applies only at night; null = use [humidity]. */
    val nightHumidity: Range? = null,
    val autoSchedules: List<Long> = emptyList(),
    /** Version of the applied plan. */
    val planVersion: Int = 0,
    /**
     * Rain: the days [rainDays]; rain at [rainStart], [rainMinutes] per cycle, on [rainDevice].
     */
    val rainDays: Int = 0,
    /** When the rain starts, in minutes since midnight. */
    val rainStart: Int = 15 * 60,
    /** Length of one rain, in minutes. */
    val rainMinutes: Int = 20,
    /** The pump device. */
    val rainDevice: Long = 0L,
    /** The switch's DP on [rainDevice]. */
    val rainDp: String = "",
    /** The % threshold that stops the rain. */
    val rainStopAt: Int = 85,
) {
    /** Is it day at [minuteOfDay]? */
    fun isDay(minuteOfDay: Int): Boolean =
        if (dayStart <= dayEnd) minuteOfDay in dayStart until dayEnd
        else minuteOfDay >= dayStart || minuteOfDay < dayEnd   // crosses midnight

    /** The humidity in effect at [minuteOfDay]. The night override applies only at night. */
    fun humidityAt(minuteOfDay: Int): Range? {
        // With the defaults (420 to 1140), minute 1200 is night. With dayStart 1320 and dayEnd
        // 360, minute 60 is day through the wrap branch. Equal start and end give an empty day, so
        // every minute counts as night.
        val day = isDay(minuteOfDay)
        // At night a null nightHumidity falls back to humidity. If both are null the result is
        // null, meaning no range is set.
        return if (day) humidity else (nightHumidity ?: humidity)
    }

    /**
     * Uses the same Wire.json instance as decode, so text written here reads back with the same
     * settings.
     */
    fun encode() = Wire.json.encodeToString(serializer(), this)
    companion object {
        fun decode(text: String?): Climate {
            // Null, blank or literal "{}" input returns defaults without parsing.
            if (text.isNullOrBlank() || text == "{}") return Climate()
            // Damaged data: return the default rather than crash.
            return runCatching { Wire.json.decodeFromString(serializer(), text) }
                .getOrDefault(Climate())
        }
    }
}
