package com.home.smartstrip.share

import kotlinx.serialization.Serializable

/**
 * Reply to [PairMsg]. [household] defaults to null and [full] to false.
 */
@Serializable
data class PairReply(
    val ok: Boolean,
    val name: String,
    val household: Household? = null,
    val full: Boolean = false,
)
