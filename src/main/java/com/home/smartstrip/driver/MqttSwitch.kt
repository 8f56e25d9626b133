package com.home.smartstrip.driver

/** One switchable MQTT channel. */
data class MqttSwitch(
    val id: String,
    val label: String,
    val commandTopic: String,
    val onPayload: String,
    val offPayload: String,
    val stateTopic: String?,               // topic to read the state from
    val key: String? = null,               // JSON field in the state payload ("state", "POWER", ...)
    val onWord: String = "ON",             // what "on" looks like in that field
    val offWord: String = "OFF",
    val ask: Pair<String, String>? = null,
)
