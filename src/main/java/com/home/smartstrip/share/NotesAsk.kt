/*
 * Serializable message holding a from string, a Long at value and a string id.
 */
package com.home.smartstrip.share

import kotlinx.serialization.Serializable

@Serializable
data class NotesAsk(
    val from: String,
    val at: Long,
    val id: String,
)
