/*
 * Drives one device's outlets from outside the network by sending each call as a sealed ask
 * through the relay on the IO dispatcher.
 */
package com.home.smartstrip.share

import com.home.smartstrip.driver.Outlet
import com.home.smartstrip.driver.StripDriver
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The household's own strip, reached through the off-network relay.
 * Every call is one sealed round trip.
 */
class OutsideDriver(
    private val household: Household,
    private val deviceId: Long,
    private val relay: String = Outside.RELAY,
) : StripDriver {

    /**
     * Answer outlets become driver Outlets with id, state and label.
     */
    override suspend fun outlets(): List<Outlet> = withContext(Dispatchers.IO) {
        Outside.ask(household, Outside.Ask("outlets", deviceId), relay).outlets
            .map { Outlet(it.id, it.on, it.label) }
    }

    /**
     * The answer is discarded, so this returns Unit.
     */
    override suspend fun setOutlet(id: String, on: Boolean) = withContext(Dispatchers.IO) {
        Outside.ask(household, Outside.Ask("set", deviceId, dp = id, on = on), relay)
        Unit
    }
}
