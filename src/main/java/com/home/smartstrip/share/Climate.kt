/*
 * Shared climate vocabulary: outlet role names, Fahrenheit and Celsius conversions, and the
 * narrowest temperature range allowed.
 */
package com.home.smartstrip.share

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
