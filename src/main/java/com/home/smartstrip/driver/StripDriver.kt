/*
 * What every device kind offers: its outlets, switching one, and, where the device keeps rules of
 * its own, a scheduler or a backup program. close lets go of a held connection.
 */
package com.home.smartstrip.driver

interface StripDriver {
    suspend fun outlets(): List<Outlet>
    suspend fun setOutlet(id: String, on: Boolean)
    /** Stores rules on the device itself, when it can. */
    val scheduler: OnDeviceScheduler? get() = null
    /** A fallback program kept on the device, when it has one. */
    val backup: BackupTimer? get() = null
    suspend fun close() {}
}
