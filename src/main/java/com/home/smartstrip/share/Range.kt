/*
 * Serializable closed interval with inclusive membership and symmetric widening to a minimum
 * width.
 */
package com.home.smartstrip.share

import kotlinx.serialization.Serializable

/** A closed interval, [lo] ≤ v ≤ [hi]. */
@Serializable
data class Range(val lo: Double, val hi: Double) {
    /**
     * Centre used by atLeast, e.g. Range(2.0, 3.0).atLeast(4.0) gives Range(0.5, 4.5).
     */
    val mid: Double get() = (lo + hi) / 2

    /** Widen to at least [width] about the midpoint. */
    fun atLeast(width: Double): Range =
        if (hi - lo >= width) this else Range(mid - width / 2, mid + width / 2)

    /** Inclusive at both ends. */
    operator fun contains(v: Double): Boolean = v in lo..hi
}
