/*
 * Holds helpers shared by the drivers. `io` runs blocking wire calls on the IO dispatcher and
 * normalises their failures into `DriverException`. `lenient` is the JSON parser used for strip
 * replies, and `str` reads a field as text whether or not it was quoted.
 */
package com.home.smartstrip.driver

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Runs a call off the main thread, turning anything that can go wrong on the wire into
 * [DriverException] — so a strip that isn't answering is something the caller shows, not something that
 * crashes it.
 */
private suspend fun <T> io(what: String, block: () -> T): T = withContext(Dispatchers.IO) {
    try {
        block()
    } catch (e: DriverException) {
        // A `DriverException` is rethrown unchanged, so specific messages such as a key mismatch
        // are not wrapped a second time.
        throw e
    } catch (e: Exception) {
        // Any other `Exception` is wrapped, prefixed with `what` and the exception's message or
        // class name, and kept as the cause. Throwables that are not `Exception`s pass through
        // unwrapped.
        throw DriverException("$what not responding (${e.message ?: e.javaClass.simpleName})", e)
    }
}

/** Tolerates malformed JSON and unknown keys in what the strips send. */
private val lenient = Json { ignoreUnknownKeys = true; isLenient = true }

/** A string field of an object, whether it was quoted or not. */
private fun JsonObject.str(key: String): String? = (this[key] as? JsonPrimitive)?.content
