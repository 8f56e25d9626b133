/*
 * Connects this smart strip to an MQTT broker, combining switches from a Zigbee2MQTT device list
 * with manually configured lines. Incoming messages reach heard, which either replaces the Zigbee
 * list and subscribes to its state topics, or records each switch's on/off state by id in a shared
 * map. outlets and setOutlet both call connected first, which reconnects when the client is not
 * alive and briefly waits for devices and states. Commands to switches that have a state topic are
 * confirmed by polling that map.
 */
package com.home.smartstrip.driver

import com.home.smartstrip.share.MqttClient
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Drives switches published over MQTT, including every device behind a
 * Zigbee2MQTT coordinator, by talking to the broker itself. Switches that
 * announce themselves on `<base>/bridge/devices` simply appear, with no
 * configuration at all.
 */
class MqttDriver(
    broker: String,
    user: String,
    pass: String,
    private val base: String,
    lines: String,
) : StripDriver {

    private val manual = MqttLines.parse(lines)

    /**
     * Stays null until a device list has been parsed. It is reset on each reconnect, so connected
     * can tell when a fresh list has arrived.
     */
    @Volatile private var zigbee: List<MqttSwitch>? = null
    private val states = ConcurrentHashMap<String, Boolean>()

    /**
     * Holds the ids of switches whose query has been published this session, so repeated device
     * lists do not send the query again.
     */
    private val asked = ConcurrentHashMap.newKeySet<String>()

    private val client = MqttClient(broker, user, pass, ::heard)
    private val what = "The MQTT broker at ${client.host}"

    private fun getAll(): List<MqttSwitch> = (zigbee ?: emptyList<MqttSwitch>()) + manual

    private fun heard(topic: String, payload: String) {
        if (topic == "$base/bridge/devices") {
            val found = try {
                Zigbee2Mqtt.switches(lenient.parseToJsonElement(payload) as JsonArray, base)
            } catch (_: Throwable) {
                return
            }
            zigbee = found
            watch(found)
            return
        }
        // One topic can feed several switches. When saysOn returns null, the stored state is left
        // unchanged.
        getAll().filter { it.stateTopic == topic }.forEach { sw ->
            MqttLines.saysOn(payload, sw)?.let { states[sw.id] = it }
        }
    }

    private fun watch(switches: List<MqttSwitch>) {
        switches.mapNotNull { it.stateTopic }.distinct().forEach {
            runCatching { client.subscribe(it) }
        }
        switches.forEach { sw ->
            val (topic, payload) = sw.ask ?: return@forEach
            // add returns false for ids that were already asked, which skips the publish.
            if (asked.add(sw.id)) runCatching { client.publish(topic, payload) }
        }
    }

    /** Block until `done` is true or `ms` elapses; never throws on timeout. */
    private fun waitFor(ms: Long, done: () -> Boolean): Boolean {
        val until = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < until) {
            if (done()) return true
            Thread.sleep(40)
        }
        // A final check counts a condition that became true during the last sleep.
        return done()
    }

    /**
     * Synchronized so that concurrent callers cannot reconnect twice or clear state under each
     * other.
     */
    @Synchronized
    private fun connected() {
        if (client.alive) return
        // Cleared so that every switch is asked again on the new connection.
        asked.clear()
        zigbee = null
        client.subscribe("$base/bridge/devices")
        client.connect()
        watch(manual)
        if (waitFor(2500) { zigbee != null }) {
            // Give the Zigbee switches a little longer to report their states.
            waitFor(2000) { (zigbee ?: emptyList()).all { states.containsKey(it.id) } }
        } else if (manual.any { it.stateTopic != null }) {
            // No Zigbee2MQTT device list: give the manual lines one short window.
            waitFor(600) { manual.all { it.stateTopic == null || states.containsKey(it.id) } }
        }
    }

    private suspend fun <T> io(block: () -> T): T = withContext(Dispatchers.IO) {
        // DriverException passes through unchanged. Any other exception is wrapped with the
        // broker's name.
        try { block() }
        catch (e: DriverException) { throw e }
        catch (e: Exception) { throw DriverException("$what is not responding (${e.message ?: e.javaClass.simpleName})", e) }
    }

    override suspend fun outlets(): List<Outlet> = io {
        connected()
        // A switch with no reported state is listed as off.
        val listed = getAll().map { sw -> Outlet(sw.id, states[sw.id] == true, sw.label) }
        if (listed.isEmpty()) throw DriverException(
            "No switches found on this broker. Zigbee2MQTT plugs show up by themselves; " +
            "for anything else add a line: Name | command topic"
        )
        listed
    }

    override suspend fun setOutlet(id: String, on: Boolean) = io {
        connected()
        val sw = getAll().firstOrNull { it.id == id }
            ?: throw DriverException("That switch is no longer on the broker")
        if (sw.stateTopic == null) {
            client.publish(sw.commandTopic, if (on) sw.onPayload else sw.offPayload)
            // With no state topic there is no feedback, so the commanded state is recorded as
            // fact.
            states[id] = on
            return@io
        }
        // Removed before publishing, so a stale value cannot satisfy the wait. For example, a
        // switch already stored as on and told on must report again before the wait succeeds.
        states.remove(id)
        client.publish(sw.commandTopic, if (on) sw.onPayload else sw.offPayload)

        // Polls every 40 ms for up to 4000 ms.
        if (!waitFor(4000) { states[id] == on }) {
            val verb = if (on) "on" else "off"
            throw DriverException("${sw.label} did not confirm that it switched $verb. Is it plugged in and in range?")
        }
    }

    override suspend fun close() = withContext(Dispatchers.IO) { client.close() }
}
