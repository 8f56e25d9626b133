/*
 * Caches one outlet list with the time it was stored; all three methods synchronize on the
 * instance.
 */
package com.home.smartstrip.driver

/** Tiny thread-safe read cache; entries older than [ttlMs] are not served. */
class OutletCache(private val ttlMs: Long) {
    private var value: List<Outlet>? = null
    private var at = 0L

    @Synchronized
    fun get(): List<Outlet>? {
        val v = value ?: return null
        // An age equal to ttlMs already counts as stale.
        return if (System.currentTimeMillis() - at < ttlMs) v else null
    }

    @Synchronized
    fun put(v: List<Outlet>) {
        value = v
        at = System.currentTimeMillis()
    }

    /** Flip one outlet's state in the cached copy. */
    @Synchronized
    fun flip(id: String, on: Boolean) {
        // Keeps the old timestamp, so the expiry time is unchanged.
        value = value?.map { if (it.dpId == id) it.copy(on = on) else it }
    }
}
