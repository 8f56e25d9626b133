/*
 * Records one discovered device. Version and productKey may be null.
 */
package com.home.smartstrip.protocol

data class DiscoveredDevice(
    val ip: String,
    val devId: String,
    val version: String?,
    val productKey: String?,
)
