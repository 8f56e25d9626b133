/*
 * Turns the action's outlet off directly on the driver whatever the action's on flag says,
 * returning true when nothing is thrown.
 */
package com.quatavel.tankbridge

import com.home.smartstrip.driver.StripDriver
import com.home.smartstrip.share.ClimateController
import com.home.smartstrip.share.SDevice

private suspend fun letGoOk(
    pair: Pair<SDevice, StripDriver>,
    action: ClimateController.Action,
): Boolean = runCatching { pair.second.setOutlet(action.dpId, false) }.isSuccess
