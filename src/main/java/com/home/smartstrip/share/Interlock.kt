/*
 * Treats the mist and air jobs as mutually exclusive: clear reads the driver's outlets, rivals
 * picks the live outlets of the opposite job, and each one is switched off before the caller turns
 * the target on.
 */
package com.home.smartstrip.share

import com.home.smartstrip.driver.Outlet
import com.home.smartstrip.driver.StripDriver

/**
 * Keeps "mist" and "air" outlets from running at the same time.
 */
object Interlock {
    /** Given the outlet `id`, return the live outlets of the opposing job
     *  that should be turned off. Empty when nothing opposes it. */
    fun rivals(id: String, outlets: List<Outlet>, nameOf: (Outlet) -> String): List<Outlet> {
        // An id matching no outlet yields no rivals.
        val sender = outlets.firstOrNull { it.dpId == id } ?: return emptyList()
        val k = when (LightPlans.jobFor(nameOf(sender))) {
            LightPlans.MIST -> LightPlans.AIR
            LightPlans.AIR -> LightPlans.MIST
            else -> return emptyList()
        }
        // Skips the sender itself and outlets already off.
        return outlets.filter { it.on && it.dpId != id && LightPlans.jobFor(nameOf(it)) == k }
    }

    /** Before turning `id` on at `driver`, turn every live rival off.
     *  `on=false` is a no-op. */
    suspend fun clear(driver: StripDriver, id: String, on: Boolean, nameOf: (Outlet) -> String) {
        if (!on) return
        for (rival in rivals(id, driver.outlets(), nameOf)) driver.setOutlet(rival.dpId, false)
    }
}
