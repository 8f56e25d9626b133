package com.home.smartstrip.share

import kotlinx.serialization.Serializable

/** A device data point, named by its role. */
@Serializable
data class ClimateRule(
    val deviceId: Long,
    val dpId: String,
    val role: String,
)
