package com.home.smartstrip.share

import kotlinx.serialization.Serializable

/**
 * Serializable form of a camera.
 */
@Serializable
data class SCamera(
    val id: Long,
    val name: String,
    val url: String,
    val kind: String = "auto",
    val username: String = "",
    val password: String = "",
    val rotation: Int = 0,
)
