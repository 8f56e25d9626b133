package com.home.smartstrip.share

/**
 * What the room is doing, as any consumer sees it.
 */
data class Around(
    val states: Map<String, Boolean> = emptyMap(), // device -> on
    val scheduledOn: Set<String> = emptySet(),
    val lamps: List<Pair<Long, String>> = emptyList(),
)
