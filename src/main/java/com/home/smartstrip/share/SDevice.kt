package com.home.smartstrip.share

import kotlinx.serialization.Serializable

// SDevice - @Serializable модель устройства.
// Поля params, outletNames и outletMeta хранят JSON-объекты в виде строк
// и по умолчанию равны "{}".

@Serializable
data class SDevice(
    val id: Long,
    val name: String,
    val type: String,
    val host: String,
    /** JSON-строка с параметрами устройства. */
    val params: String = "{}",
    /** JSON-строка с именами розеток. */
    val outletNames: String = "{}",
    /** JSON-строка с метаданными розеток. */
    val outletMeta: String = "{}",
)
