/*
 * Turns pipe-separated config text into MqttSwitch channels and reads a device's state reply as
 * on, off or unknown. Plain and JSON replies both go through word, so they accept the same
 * spellings.
 */
package com.home.smartstrip.driver

import kotlinx.serialization.json.JsonObject

/**
 * Generic MQTT fallback (one outlet per line):
 *   label | command-topic | on-payload | off-payload | state-topic(optional)
 * Blank lines and lines starting with '#' are skipped. The id is "m:<topic>".
 */
object MqttLines {
    /**
     * Lines keep their input order, and when two lines share a command topic only the first
     * survives distinctBy. Example: "Lamp | home/lamp" yields id "m:home/lamp", payloads ON and
     * OFF, and no state topic.
     */
    fun parse(text: String): List<MqttSwitch> =
        text.lines().map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }
            .mapNotNull { line ->
                val p = line.split('|').map { it.trim() }
                val topic = p.getOrNull(1)?.takeIf { it.isNotBlank() } ?: return@mapNotNull null
                val label = p[0].takeIf { it.isNotBlank() } ?: "Outlet"
                val onPayload = p.getOrNull(2)?.takeIf { it.isNotBlank() } ?: "ON"
                val offPayload = p.getOrNull(3)?.takeIf { it.isNotBlank() } ?: "OFF"
                val stateTopic = p.getOrNull(4)?.takeIf { it.isNotBlank() }
                MqttSwitch(
                    id = "m:$topic", label = label, commandTopic = topic,
                    onPayload = onPayload, offPayload = offPayload, stateTopic = stateTopic
                )
            }.distinctBy { it.id }

    // One shared meaning for a word - used by both state paths below.
    private fun word(text: String, sw: MqttSwitch): Boolean? {
        val t = text.trim()
        return when {
            // The on test runs first, so text matching both an on and an off spelling, such as an
            // offWord of "1", counts as on.
            t.equals(sw.onWord, true) || t.equals(sw.onPayload, true) ||
                t.equals("on", true) || t == "1" || t.equals("true", true) -> true
            t.equals(sw.offWord, true) || t.equals(sw.offPayload, true) ||
                t.equals("off", true) || t == "0" || t.equals("false", true) -> false
            else -> null
        }
    }

    /** Interpret the device's state reply: either a plain word, or a JSON object
        whose configured key (or a common state field) holds the word. */
    fun saysOn(payload: String, sw: MqttSwitch): Boolean? {
        val t = payload.trim()
        if (!t.startsWith("{")) return word(t, sw)
        val obj = runCatching { lenient.parseToJsonElement(t) as? JsonObject }
            .getOrNull() ?: return null
        // Try the configured key first, then the common JSON shapes.
        for (k in (sw.key?.let { listOf(it) } ?: listOf("state", "POWER", "power", "State"))) {
            // Missing keys are skipped; the first value that reads as on or off decides, and a
            // configured key replaces the default list.
            word(obj.str(k) ?: continue, sw)?.let { return it }
        }
        return null
    }
}
