package com.home.smartstrip.share

/**
 * What a hosting node provides: its household, the merging of members' snapshots, and
 * callbacks for members joining and being welcomed.
 */
interface NodeHost {
    /** The hosted household, or null if there is none yet. */
    fun household(): Household?

    /** Fold one member's snapshot into the house view. */
    fun merge(theirs: Snapshot?): Snapshot?

    fun joined(household: Household)

    /** A member was seen. */
    fun seen(member: Member) {}

    /** A member was welcomed. */
    fun welcomed(memberId: String) {}

    /** Whether this member has been removed. */
    fun isRemoved(memberId: String): Boolean = false

    /** Whether there is room for this member. */
    fun roomFor(memberId: String): Boolean = true

    /** Notes held by this host. */
    fun notes(): List<Outside.Note> = emptyList()
}
