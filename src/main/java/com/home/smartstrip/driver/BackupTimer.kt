package com.home.smartstrip.driver

import java.time.ZonedDateTime

/** A fallback program kept on the strip itself, for when the app cannot reach it. */
interface BackupTimer {

    /** Writes [rules] as the fallback program, as of [now]. */
    suspend fun arm(rules: List<DeviceRule>, now: ZonedDateTime = ZonedDateTime.now()): Int?

    /** Remembers [rules] without writing anything. */
    fun remember(rules: List<DeviceRule>)

    /** Takes the backup program off. */
    suspend fun clear()
}
