/*
 * One reading tagged by brand and model; unknown values stay null.
 */
package com.home.smartstrip.sensor

data class Measurement(
    val brand: String,
    val model: String,
    val tempC: Double? = null,
    val humidity: Double? = null,
    val battery: Int? = null,
)
