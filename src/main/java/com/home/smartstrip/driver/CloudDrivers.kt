/*
 * Shared helpers for the cloud drivers: a collector that merges outlets from several sources while
 * tolerating some failures, and a JsonObject accessor that returns null on a wrong type.
 */
package com.home.smartstrip.driver

import kotlinx.serialization.json.JsonObject

/** Collect results from each item, skipping failures — unless nothing was collected, which throws the first error. */
internal fun <A> readEach(items: List<A>, read: (A) -> List<Outlet>): List<Outlet> {
    var first: Exception? = null
    val out = mutableListOf<Outlet>()
    for (a in items) {
        try {
            out += read(a)
        } catch (e: Exception) {
            if (first == null) first = e
        }
    }
    // Partial success wins: if one of three sources throws, the other two's outlets are returned,
    // and an empty list returns an empty list.
    if (out.isEmpty()) first?.let { throw it }
    return out
}

internal fun JsonObject.obj(key: String): JsonObject? = this[key] as? JsonObject
