/*
 * Shared helpers for the drivers: a lenient JSON parser, a wrapper that runs blocking work on the
 * IO dispatcher and reports any failure as a DriverException, a collector that merges outlets from
 * several sources while tolerating some failures, and JsonObject accessors that return null on a
 * wrong type.
 */
package com.home.smartstrip.driver

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

private val lenient = Json { ignoreUnknownKeys = true; isLenient = true }

/** Run [block] on Dispatchers.IO, wrapping any failure other than a DriverException as "<what> not responding". */
private suspend fun <T> io(what: String, block: () -> T): T = withContext(Dispatchers.IO) {
    try {
        block()
    } catch (e: DriverException) {
        // An existing driver error is rethrown unchanged, so it is not wrapped a second time.
        throw e
    } catch (e: Exception) {
        throw DriverException("$what not responding (${e.message ?: e::class.java.simpleName})", e)
    }
}

/** Collect results from each item, skipping failures — unless nothing was collected, which throws the first error. */
private fun <A> List<A>.readEach(read: (A) -> List<Outlet>): List<Outlet> {
    var first: Exception? = null
    val out = mutableListOf<Outlet>()
    for (a in this) {
        try {
            out += read(a)
        } catch (e: Exception) {
            if (first == null) first = e
        }
    }
    // Partial success wins: if one of three sources throws, the other two's outlets are returned,
    // and an empty receiver returns an empty list.
    if (out.isEmpty()) first?.let { throw it }
    return out
}

private fun JsonObject.str(key: String): String? = (this[key] as? JsonPrimitive)?.content
private fun JsonObject.obj(key: String): JsonObject? = this[key] as? JsonObject
