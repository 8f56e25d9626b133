/*
 * Holds the persisted bridge state: an instanceId plus an optional household, snapshot and member
 * list, all of which default to empty.
 */
package com.quatavel.tankbridge

import com.home.smartstrip.share.Household
import com.home.smartstrip.share.Member
import com.home.smartstrip.share.Snapshot

import kotlinx.serialization.Serializable

@Serializable
data class Saved(
    val instanceId: String,
    val household: Household? = null,
    val snapshot: Snapshot? = null,
    val members: List<Member> = emptyList(),
)
