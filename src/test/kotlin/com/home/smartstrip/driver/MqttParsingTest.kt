/*
 * Checks the parsing that MqttDriver relies on, with no broker involved. MqttLines.parse turns
 * topic-list text into outlets with defaults filled in. MqttLines.saysOn reads a state message as
 * on, off or unknown for a given outlet. Zigbee2Mqtt.switches turns zigbee2mqtt device lists into
 * outlets, one for each usable state feature. The devices helper builds a one-device list around
 * the given switch features, so each case names only the features it tests.
 */
package com.home.smartstrip.driver

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.jsonArray

/** The parsing branches MqttDriver rests on: the topic-list lines, state replies and zigbee2mqtt's device list. */
class MqttParsingTest {
    @Test
    fun topicLinesFillDefaultsSkipCommentsAndKeepTheFirstOfATopic() {
        // The comment line is skipped. A line with a blank label gets the label "Outlet". A line
        // whose topic is blank is dropped. The second line for "home/lamp" is dropped, so the
        // first one keeps that topic.
        val list = MqttLines.parse("# pumps\nLamp | home/lamp\n | home/pump | 1 | 0 | home/pump/state\nbroken |  \nAgain | home/lamp | X")
        // Each id is "m:" followed by the command topic.
        assertEquals(listOf("m:home/lamp", "m:home/pump"), list.map { it.id })
        // When only a label and a topic are given, the payloads default to "ON" and "OFF" and
        // there is no state topic.
        assertEquals(listOf("Lamp", "ON", "OFF", null), list[0].let { listOf(it.label, it.onPayload, it.offPayload, it.stateTopic) })
        assertEquals(listOf("Outlet", "1", "0", "home/pump/state"), list[1].let { listOf(it.label, it.onPayload, it.offPayload, it.stateTopic) })
    }

    @Test
    fun stateRepliesAreReadAsWordsOrJsonFields() {
        val pump = MqttLines.parse(" | home/pump | run | stop")[0]
        // Plain words are matched against the outlet's own payloads with spaces trimmed and case
        // ignored, so " STOP " counts as off. "1" and "false" are also understood. An unknown word
        // gives null, not off.
        assertEquals(listOf(true, false, true, false, null), listOf("run", " STOP ", "1", "false", "maybe").map { MqttLines.saysOn(it, pump) })
        // A JSON reply is read from its POWER or state field. A reply with neither field, or one
        // that does not parse, gives null.
        assertEquals(listOf(true, false, null, null), listOf("""{"POWER":"ON"}""", """{"state":"off"}""", """{"other":"ON"}""", "{broken").map { MqttLines.saysOn(it, pump) })
        val relay = Zigbee2Mqtt.switches(devices("""{"name":"state","property":"state_l2","value_on":"ON","value_off":"OFF","access":7}"""))[0]
        // A relay built from the property state_l2 reads only that field. A message that carries
        // just "state" tells nothing about it.
        assertEquals(listOf(true, null), listOf("""{"state_l2":"ON","state":"OFF"}""", """{"state":"ON"}""").map { MqttLines.saysOn(it, relay) })
    }

    private fun devices(vararg features: String, name: String = "Plug", extra: String = "") = lenient.parseToJsonElement(
        """[{"friendly_name":"$name"$extra,"definition":{"exposes":[{"type":"switch","features":[${features.joinToString(",")}]}]}}]""").jsonArray

    @Test
    fun zigbee2mqttExposesBecomeRelaysByTheirStateFeatures() {
        // Only the two state features marked access 7 become relays. Neither the feature with
        // access 1 nor power_on_behavior gives one, and the last argument sets the base topic
        // "z2m".
        val two = Zigbee2Mqtt.switches(devices(
            """{"name":"state","property":"state_l1","value_on":"ON","value_off":"OFF","access":7}""",
            """{"name":"state","property":"state_l2","endpoint":"right","access":7}""",
            """{"name":"state","property":"state_l3","access":1}""",
            """{"name":"power_on_behavior","property":"power_on_behavior","access":7}"""), "z2m")
        // A relay's label uses its endpoint when one is given, "right" here. Without an endpoint,
        // the part of the property after "state_" is used, "l1" here. Ids add "#" and the property
        // to the device's name.
        assertEquals(listOf("z:Plug#state_l1" to "Plug (l1)", "z:Plug#state_l2" to "Plug (right)"), two.map { it.id to it.label })
        // The on payload is a JSON object keyed by the property. Commands go to the device's
        // "/set" topic and the state is read from the device topic itself.
        assertEquals(listOf("z2m/Plug/set", """{"state_l1":"ON"}""", "z2m/Plug"), two[0].let { listOf(it.commandTopic, it.onPayload, it.stateTopic) })
        val one = Zigbee2Mqtt.switches(devices("""{"name":"state","property":"state","value_on":"1","value_off":"0"}"""))
        // A device with a single state feature takes the plain id and name, and its payloads use
        // value_on and value_off.
        assertEquals(listOf("z:Plug", "Plug", """{"state":"0"}"""), one[0].let { listOf(it.id, it.label, it.offPayload) })
        // A disabled device, a device whose name is blank, and an empty list each give no outlets.
        assertEquals(emptyList(), Zigbee2Mqtt.switches(devices("""{"name":"state","property":"state"}""", extra = ""","disabled":true""")))
        assertEquals(emptyList(), Zigbee2Mqtt.switches(devices("""{"name":"state","property":"state"}""", name = " ")))
        assertEquals(emptyList(), Zigbee2Mqtt.switches(JsonArray(emptyList())))
    }
}
