/*
 * Holds a serializable Content snapshot stamped with rev, at and by. newerThan compares those
 * stamps in that order and treats null as older, so a snapshot with rev 3 and at 4 beats one with
 * rev 3 and at 2.
 */
package com.home.smartstrip.share

import kotlinx.serialization.Serializable
import kotlin.comparisons.compareValuesBy

@Serializable
data class Snapshot(
    val rev: Long,
    val at: Long,
    val by: String,
    val content: Content,
) {
    /** A copy carrying only the tombstones. */
    fun forRemoved(): Snapshot = copy(content = Content(removed = content.removed))

    /**
     * Whether this is newer than [other], ordered by rev, then at, then by.
     * An equal snapshot is not newer.
     */
    fun newerThan(other: Snapshot?): Boolean =
        other == null || compareValuesBy(this, other, { it.rev }, { it.at }, { it.by }) > 0
}
