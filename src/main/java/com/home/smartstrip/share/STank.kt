/*
 * Describes a tank as a serializable value whose device list and climate are stored as encoded
 * text.
 */
package com.home.smartstrip.share

import kotlinx.serialization.Serializable

/**
 * Fields with defaults are optional, so decoding succeeds when they are missing from the input.
 */
@Serializable
data class STank(
    val id: Long,
    val name: String,
    val theme: String = "walnut",
    val cameraId: Long = 0L,
    val deviceIds: String = "[]",
    val position: Int = 0,
    val climate: String = "{}",
    val kind: String = "water"
)
