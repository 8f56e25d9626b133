package com.quatavel.tankbridge

import com.home.smartstrip.driver.TuyaDriver

/** `true` quando o probe lista alguma tomada, sem deixar a exceção subir. */
private suspend fun probeHasOutlets(probe: TuyaDriver): Boolean =
    runCatching { probe.outlets().isNotEmpty() }.getOrDefault(false)
