/*
 * report returns a Raise when an alert or its reminder is due, a Clear when a told alert ends, and
 * null otherwise. One map keyed by alert key holds the state that report, told and drop share.
 */
package com.home.smartstrip.share

/**
 * Tracks each alert's lifecycle:
 *  - it is RAISED only after its condition has held ([afterMs]);
 *  - raised once, then RE-REMINDED every [remindMs] while it stays open;
 *  - when the condition clears it is reported CLEARED exactly once — but only if it was
 *    raised. Clearing a condition that was never told is silence, not an all-clear.
 *
 * The clock is passed in by the caller. All methods are synchronized.
 */
class AlertBook(private val remindMs: Long = 6 * 3_600_000L) {

    sealed interface Change

    /** Send this to the user now. */
    data class Raise(val alert: Alert) : Change

    /** The alert is gone — take it off the watch. */
    data class Clear(val key: String) : Change

    /**
     * since is when the condition first held; toldAt is the latest raise, which the reminders
     * count from.
     */
    private class Entry(val since: Long, var told: Boolean = false, var toldAt: Long = 0, var alert: Alert? = null)

    private val open = HashMap<String, Entry>()

    @Synchronized
    fun report(key: String, active: Boolean, afterMs: Long, now: Long, make: () -> Alert): Change? {
        val e = open[key]
        if (!active) {
            open.remove(key)
            // The entry is removed even if never told, so a later active report restarts the
            // afterMs wait.
            return if (e != null && e.told) Clear(key) else null
        }
        val entry = e ?: Entry(now).also { open[key] = it }
        /**
         * With afterMs 60000 and since 0, a report at 59999 gives null and one at 60000 gives a
         * Raise.
         */
        val due = if (!entry.told) now - entry.since >= afterMs else now - entry.toldAt >= remindMs
        if (!due) return null
        entry.told = true
        entry.toldAt = now
        val a = make()
        entry.alert = a
        return Raise(a)
    }

    /** What is currently open and was told to the user. */
    @Synchronized
    fun told(): List<Alert> = open.values.mapNotNull { if (it.told) it.alert else null }.sortedBy { it.key }

    /** Drop every key starting with [prefix], reporting the raised ones to clear. */
    @Synchronized
    fun drop(prefix: String): List<Clear> {
        // filterKeys copies the matches first, so open is not changed while it is being iterated.
        val gone = open.filterKeys { it.startsWith(prefix) }
        gone.keys.forEach { open.remove(it) }
        return gone.filterValues { it.told }.keys.map { Clear(it) }
    }
}
