/*
 * True when querying the driver's outlets does not throw, even if the list is empty.
 */
package com.quatavel.tankbridge

import com.home.smartstrip.driver.StripDriver
import com.home.smartstrip.share.SDevice

private suspend fun hasOutlets(pair: Pair<SDevice, StripDriver>): Boolean =
    runCatching { pair.second.outlets() }.isSuccess
