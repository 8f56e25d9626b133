package com.home.smartstrip.share

import kotlinx.serialization.Serializable

// SDevice - the @Serializable model of a device.
// The params, outletNames and outletMeta fields hold JSON objects as strings
// and default to "{}".

@Serializable
data class SDevice(
    val id: Long,
    val name: String,
    val type: String,
    val host: String,
    /** JSON string with the device's parameters. */
    val params: String = "{}",
    /** JSON string with the outlets' names. */
    val outletNames: String = "{}",
    /** JSON string with the outlets' metadata. */
    val outletMeta: String = "{}",
)
