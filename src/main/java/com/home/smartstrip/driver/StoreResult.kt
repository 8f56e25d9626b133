/*
 * What storing rules on a device gave: how many it holds, and how many minutes its clock is off.
 */
package com.home.smartstrip.driver

data class StoreResult(val count: Int, val clockOff: Int? = null)
