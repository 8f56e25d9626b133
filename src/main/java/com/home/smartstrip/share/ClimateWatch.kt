/*
 * Turns temperature and humidity readings into a one-line complaint when either sits beyond its
 * range for the current minute of the day by more than a fixed slack. trouble picks the
 * temperature band and humidity range, collects a phrase for each bad reading and joins them.
 * hasLevels tells whether any range exists to check.
 */
package com.home.smartstrip.share

/** Checks sensor readings against a climate's ranges. */
object ClimateWatch {

    /**
     * Fahrenheit is rounded to a whole degree, while Celsius is shown to one decimal.
     */
    private fun temp(c: Double, fahrenheit: Boolean): String = if (fahrenheit)
        "${Math.round(cToF(c))}°F" else "${"%.1f".format(c)}°C"

    /** How far a reading may drift past its range before it counts as trouble. */
    const val TEMP_SLACK_C = 1.7
    const val HUMIDITY_SLACK = 8.0

    /**
     * Describes readings that are out of range, or returns null when there is
     * nothing to report, including when a reading or its range is missing.
     */
    fun trouble(
        c: Climate,
        minuteOfDay: Int,
        tempC: Double?,
        humidity: Double?,
        fahrenheit: Boolean,
    ): String? {
        // The elvis applies only in the else branch: at night, the day band stands in when no
        // night band is set.
        val band = (if (c.isDay(minuteOfDay)) c.dayTempC else c.nightTempC ?: c.dayTempC)
            ?.atLeast(MIN_TEMP_WIDTH_C)
        val wrong = buildList {
            if (tempC != null && band != null) {
                when {
                    // With a lower edge of 23°C, only readings under 21.3°C are reported; anything
                    // within the slack counts as fine.
                    tempC < band.lo - TEMP_SLACK_C ->
                        add("${temp(tempC, fahrenheit)}, below the ${temp(band.lo, fahrenheit)} it should hold")
                    tempC > band.hi + TEMP_SLACK_C ->
                        add("${temp(tempC, fahrenheit)}, above the ${temp(band.hi, fahrenheit)} it should hold")
                }
            }
            val h = c.humidityAt(minuteOfDay)
            if (humidity != null && h != null) {
                when {
                    humidity < h.lo - HUMIDITY_SLACK ->
                        add("humidity ${Math.round(humidity)}%, below ${Math.round(h.lo)}%")
                    humidity > h.hi + HUMIDITY_SLACK ->
                        add("humidity ${Math.round(humidity)}%, above ${Math.round(h.hi)}%")
                }
            }
        }.takeIf { it.isNotEmpty() }
        // An empty list became null above. Otherwise the phrases are joined with "; " and the
        // first letter is raised, because the humidity phrase starts lowercase.
        return wrong?.joinToString("; ")?.replaceFirstChar { it.uppercase() }
    }

    /** Whether [c] has any temperature or humidity range to check against. */
    fun hasLevels(c: Climate) =
        c.dayTempC != null || c.nightTempC != null || c.humidity != null || c.nightHumidity != null
}
