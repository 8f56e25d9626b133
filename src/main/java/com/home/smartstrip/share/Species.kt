/*
 * Holds one species' climate entry as a serializable record and turns its two-element Fahrenheit
 * and humidity lists into target bands. Each band is passed through widen, so a band narrower than
 * its minimum width is recentred to that width.
 */
package com.home.smartstrip.share

import kotlinx.serialization.Serializable

/**
 * One species climate entry. Temperatures are in °F; dayAirC()/nightAirC() give the Celsius
 * bands, humidityRange() the humidity band.
 */
@Serializable
data class Species(
    val id: String,
    val common: String,
    val latin: String = "",
    val group: String = "",
    val active: String = "day",
    val baskF: List<Int> = emptyList(),
    val warmF: List<Int>,
    val coolF: List<Int>,
    val nightF: List<Int>,
    val humidity: List<Int>,
    val uvb: String = "",
    val notes: String = "",
    val sources: List<String> = emptyList(),
    val confidence: String = ""
) {
    /** Day air band in Celsius, spanning the cool and warm midpoints, at least ±1.1 wide. */
    fun dayAirC(): Range {
        // Needs at least two elements in each list; coolF of [75, 80] averages to 77.5.
        val cool = (coolF[0] + coolF[1]) / 2.0
        val warm = (warmF[0] + warmF[1]) / 2.0
        // minOf and maxOf keep lo at or below hi, even when the warm midpoint is cooler.
        return widen(Range(fToC(minOf(cool, warm)), fToC(maxOf(cool, warm))), 1.1)
    }

    /** Night air band in Celsius from the nightF range, at least ±1.1 wide. */
    fun nightAirC(): Range = widen(Range(fToC(nightF[0].toDouble()), fToC(nightF[1].toDouble())), 1.1)

    /** Target humidity band, a buffer at least ±5 around its mid. */
    fun humidityRange(): Range = widen(Range(humidity[0].toDouble(), humidity[1].toDouble()), 5.0)

    /**
     * A band already 2*half wide or wider is returned unchanged; with half 1.1, a 20..21 band is
     * only 1 wide and becomes r.mid ±1.1.
     */
    private fun widen(r: Range, half: Double): Range =
        if (r.hi - r.lo >= 2 * half) r else Range(r.mid - half, r.mid + half)
}
