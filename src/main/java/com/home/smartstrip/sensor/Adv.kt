package com.home.smartstrip.sensor

/**
 * A BLE advertisement, flattened. [name] is the scan-record device name.
 */
class Adv(
    val name: String? = null,
    val serviceData: Map<Int, ByteArray> = emptyMap(),
    val manufacturer: Map<Int, ByteArray> = emptyMap(),
    val rawManufacturer: List<ByteArray> = emptyList(),
)
