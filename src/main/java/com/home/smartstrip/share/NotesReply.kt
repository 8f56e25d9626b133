/*
 * Serializable reply whose notes list decodes as empty when the field is absent.
 */
package com.home.smartstrip.share

import kotlinx.serialization.Serializable

@Serializable
data class NotesReply(
    val re: String,
    val notes: List<Outside.Note> = emptyList(),
)
