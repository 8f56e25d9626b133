package com.home.smartstrip.driver

import kotlinx.serialization.json.JsonElement

/** Reads and writes a device's data points. */
interface DpPort {
    /** Ask the device for all of its data point values. */
    suspend fun status(): Map<String, JsonElement>

    /** Set data points. */
    suspend fun set(dps: Map<String, JsonElement>)
}
