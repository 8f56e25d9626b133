package com.home.smartstrip.share

import kotlinx.serialization.Serializable

/**
 * The shareable settings for one board: its kind, where to reach it, and the credentials and
 * component picks that kind uses. Only [kind] and [url] are required.
 */
@Serializable
data class NetSpec(
    val kind: String,
    val url: String,
    val url2: String = "",
    val user: String = "",
    val secret: String = "",
    val temp: String = "",
    val hum: String = "",
    val fahrenheit: Boolean = false,
)
