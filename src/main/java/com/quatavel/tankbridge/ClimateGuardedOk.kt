/*
 * Passes the action's dpId and on flag to engine.guarded for the pair, returning true only when
 * that call completes without throwing.
 */
package com.quatavel.tankbridge

import com.home.smartstrip.driver.StripDriver
import com.home.smartstrip.share.ClimateController
import com.home.smartstrip.share.SDevice

private suspend fun climateGuardedOk(
    engine: Engine,
    pair: Pair<SDevice, StripDriver>,
    action: ClimateController.Action,
): Boolean = runCatching { engine.guarded(pair, action.dpId, action.on) }.isSuccess
