package com.home.smartstrip.share

/**
 * A blended climate: day and night temperature bands, humidity, warnings, and [poorMatch] when
 * the blend is a poor fit.
 */
data class Blend(
    val dayTempC: Range,
    val nightTempC: Range,
    val humidity: Range,
    val warnings: List<String>,
    val poorMatch: Boolean,
    /** The night band's humidity; defaults to [humidity]. */
    val nightHumidity: Range = humidity,
)
