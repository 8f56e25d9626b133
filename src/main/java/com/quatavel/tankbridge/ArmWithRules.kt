/*
 * Arms the timer with the engine's rules for the device id; any exception becomes a failed Result.
 */
package com.quatavel.tankbridge

import com.home.smartstrip.driver.BackupTimer
import com.home.smartstrip.share.SDevice

private suspend fun armWithRules(timer: BackupTimer, engine: Engine, device: SDevice): Result<Int?> =
    runCatching { timer.arm(engine.rules(device.id)) }
