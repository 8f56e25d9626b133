package com.home.smartstrip.share

/** temperature (°C) and humidity reading, taken at [at] in epoch milliseconds */
data class Climatic(
    val tempC: Double?,
    val humidity: Double?,
    val at: Long = System.currentTimeMillis()
)
