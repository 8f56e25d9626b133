/*
 * Holds the household for the outside route, null when none.
 */
package com.home.smartstrip.share

/**
 * The household reached by the outside route, if any.
 */
object OutsideRoute {
    @Volatile var household: Household? = null
}
