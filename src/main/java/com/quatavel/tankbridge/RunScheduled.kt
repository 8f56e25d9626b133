/*
 * Runs a schedule entry by passing its dpId and turnOn to engine.guarded; exceptions reach the
 * caller.
 */
package com.quatavel.tankbridge

import com.home.smartstrip.driver.StripDriver
import com.home.smartstrip.share.SDevice
import com.home.smartstrip.share.SSchedule

private suspend fun runScheduled(engine: Engine, pair: Pair<SDevice, StripDriver>, s: SSchedule) {
    engine.guarded(pair, s.dpId, s.turnOn)
}
