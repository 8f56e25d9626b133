package com.home.smartstrip.share

import kotlinx.serialization.Serializable

/**
 * What a device says about itself: its id, name, kind and port.
 *
 * @param pairing whether the device is in pairing mode; false when absent.
 */
@Serializable
data class Hello(
    val id: String,
    val name: String,
    val kind: String,
    val port: Int,
    val pairing: Boolean = false,
)
