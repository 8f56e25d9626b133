/*
 * Builds retained MQTT PUBLISH packets with Mqtt.publish and parses them back with Mqtt.read,
 * checking type, flags, topic and payload at the body sizes where the remaining-length field grows
 * by a byte.
 */
package com.home.smartstrip.share

import java.io.ByteArrayInputStream
import java.io.DataInputStream
import kotlin.test.Test
import kotlin.test.assertEquals

class MqttPacketTest {
    @Test
    fun publishSplitsBackIntoTopicAndPayloadAcrossRemainingLengthEdges() {
        val topic = "zigbee2mqtt/heater"
        // Bodies of 127, 128, 16383 and 16384 bytes: one, two, two and three length bytes.
        for ((body, lengthBytes) in listOf(127 to 1, 128 to 2, 16_383 to 2, 16_384 to 3)) {
            // Sizes the payload so that the two-byte topic length, the topic and the payload
            // together make exactly the wanted body.
            val payload = "x".repeat(body - 2 - topic.length)
            val bytes = Mqtt.publish(topic, payload, retain = true)
            // One fixed-header byte, then the length bytes, then the body.
            assertEquals(1 + lengthBytes + body, bytes.size, "body $body")
            val p = Mqtt.read(DataInputStream(ByteArrayInputStream(bytes)))
            // Type 3 is PUBLISH, and flags 1 is the retain bit.
            assertEquals(3 to 1, p.type to p.flags)
            assertEquals(topic to payload, Mqtt.topic(p) to Mqtt.payload(p))
        }
    }
}
