package com.home.smartstrip.share

import kotlinx.serialization.Serializable

/**
 * Pairing request. [household] is optional and defaults to null.
 */
@Serializable
data class PairMsg(
    val want: String,
    val from: String,
    val name: String,
    val household: Household? = null,
)
