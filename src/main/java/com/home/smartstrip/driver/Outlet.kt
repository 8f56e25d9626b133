/*
 * One switchable outlet: its id, on state and optional label.
 */
package com.home.smartstrip.driver

data class Outlet(
    val dpId: String,
    val on: Boolean,
    /** Human label when the device reports one. */
    val label: String? = null,
)
