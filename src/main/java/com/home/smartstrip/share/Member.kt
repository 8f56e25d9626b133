/*
 * Serializable member record whose address and lastSeen may be omitted when decoding.
 */
package com.home.smartstrip.share

import kotlinx.serialization.Serializable

@Serializable
data class Member(
    val id: String,
    val name: String,
    val kind: String,
    val address: String = "",
    val lastSeen: Long = 0,
)
