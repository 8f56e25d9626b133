/*
 * Gives the drivers a tolerant JSON parser, a runner that moves blocking calls to the IO
 * dispatcher, and a null-safe string lookup on JSON objects.
 */
package com.home.smartstrip.driver

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

internal val lenient = Json { ignoreUnknownKeys = true; isLenient = true }

/** Run blocking network work off the main thread, mapping any failure to a friendly error. */
internal suspend fun <T> io(what: String, block: () -> T): T = withContext(Dispatchers.IO) {
    try {
        block()
    } catch (e: DriverException) {
        // Errors that already carry a user-facing message pass through unwrapped, so they are not
        // prefixed a second time.
        throw e
    } catch (e: Exception) {
        throw DriverException("$what not responding (${e.message ?: e.javaClass.simpleName})", e)
    }
}

internal fun JsonObject.str(key: String): String? = (this[key] as? JsonPrimitive)?.content
