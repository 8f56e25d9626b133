package com.quatavel.tankbridge

import com.home.smartstrip.driver.TuyaDriver

/** `true` when the probe lists some outlet, without letting the exception through. */
private suspend fun probeHasOutlets(probe: TuyaDriver): Boolean =
    runCatching { probe.outlets().isNotEmpty() }.getOrDefault(false)
