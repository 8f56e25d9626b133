/*
 * Serializable message with a sender, name, kind and an optional snapshot.
 */
package com.home.smartstrip.share

import kotlinx.serialization.Serializable

@Serializable
data class SyncMsg(
    val from: String,
    val name: String,
    val kind: String,
    val snapshot: Snapshot? = null,
)
