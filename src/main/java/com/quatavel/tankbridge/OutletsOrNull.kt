/*
 * Fetches outlets from the pair's driver, returning null instead of passing on any exception.
 */
package com.quatavel.tankbridge

import com.home.smartstrip.driver.Outlet
import com.home.smartstrip.driver.StripDriver
import com.home.smartstrip.share.SDevice

private suspend fun outletsOrNull(pair: Pair<SDevice, StripDriver>): List<Outlet>? =
    runCatching { pair.second.outlets() }.getOrNull()
