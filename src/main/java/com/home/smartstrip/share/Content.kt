package com.home.smartstrip.share

import kotlinx.serialization.Serializable

/** What is shared (every field has a default, so data missing fields still decodes).
 * outside/remoteUntil/outsideKey: the remote-control state. */
@Serializable
data class Content(
    val tanks: List<STank> = emptyList(),
    val devices: List<SDevice> = emptyList(),
    val cameras: List<SCamera> = emptyList(),
    val sensors: List<SSensor> = emptyList(),
    val schedules: List<SSchedule> = emptyList(),
    val memos: Map<String, String> = emptyMap(),   // memoKey -> text
    val removed: List<String> = emptyList(),       // keys that were removed
    val outside: Boolean = false,                  // remote-control switch
    val remoteUntil: Long = 0L,                    // when remote control expires
    val outsideKey: String = ""
)
