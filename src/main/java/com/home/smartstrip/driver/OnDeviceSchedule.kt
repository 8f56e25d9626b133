package com.home.smartstrip.driver

import java.time.LocalDateTime
import java.time.temporal.ChronoUnit
import kotlin.math.abs

/** Minutes between the device's clock and ours, or null when the device time is unknown. */
fun clockOff(deviceNow: LocalDateTime?): Int? =
    deviceNow?.let { abs(ChronoUnit.MINUTES.between(LocalDateTime.now(), it)).toInt() }
