package com.home.smartstrip.driver

/** A driver that can also store the rules in the outlet itself. */
interface OnDeviceScheduler {
    /** Stores the rules on the device. */
    suspend fun store(rules: List<DeviceRule>, memo: String): Pair<StoreResult, String?>?
}
