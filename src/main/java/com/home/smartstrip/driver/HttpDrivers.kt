/*
 * Provides shared helpers for drivers built on Http: a lenient JSON configuration, and io, which
 * runs blocking calls on the IO dispatcher and turns their failures into DriverException.
 */
package com.home.smartstrip.driver

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json

/** Shared JSON settings: unknown keys ignored, lenient parsing. */
internal val lenient = Json { ignoreUnknownKeys = true; isLenient = true }

/** Run network work on the IO dispatcher with one error convention:
 *  [DriverException] passes through; anything else (timeouts…) is re-wrapped as a
 *  plain DriverException. */
internal suspend fun <T> io(what: String, block: () -> T): T = withContext(Dispatchers.IO) {
    // A DriverException keeps its own message; any other exception becomes "<what> not responding
    // (message)", with the original kept as the cause.
    try { block() }
    catch (e: DriverException) { throw e }
    catch (e: Exception) { throw DriverException("$what not responding (${e.message ?: e.javaClass.simpleName})", e) }
}
