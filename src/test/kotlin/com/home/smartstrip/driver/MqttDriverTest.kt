/*
 * Runs a real mosquitto broker with password login and checks the MQTT driver and the MQTT climate
 * sensor against it. The init block writes a password file and a config for the broker, starts it
 * on a free port and waits until that port accepts connections. Every process started through run
 * is recorded and destroyed after the test, newest first. Tests use mosquitto_pub and
 * mosquitto_sub as the device side, or the stubs/zigbee2mqtt program. Because state comes back
 * over the broker at its own pace, the tests poll with deadlines instead of reading once.
 */
package com.home.smartstrip.driver

import java.io.File
import java.net.ServerSocket
import java.net.Socket
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlinx.coroutines.runBlocking

/** A real mosquitto on 127.0.0.1 with a password file, and the Zigbee2MQTT stand-in on it. */
class MqttDriverTest {
    /**
     * Each test instance gets its own temporary folder for the password file, the config and the
     * log.
     */
    private val dir = kotlin.io.path.createTempDirectory("mqtt").toFile()
    private val port = ServerSocket(0).use { it.localPort }
    private val processes = mutableListOf<Process>()

    /**
     * Recording each process here is what lets stop clean it up. All output goes to one log file
     * in the temporary folder.
     */
    private fun run(vararg command: String) = ProcessBuilder(*command).redirectErrorStream(true)
        .redirectOutput(File(dir, "log")).start().also { processes += it }

    init {
        // The "-c" option creates the password file with a single user, "tank". waitFor makes sure
        // the file exists before the broker config points at it.
        ProcessBuilder("mosquitto_passwd", "-b", "-c", "$dir/passwd", "tank", "secret").start().waitFor()
        File(dir, "conf").writeText("listener $port 127.0.0.1\nallow_anonymous false\npassword_file $dir/passwd\nuser ${System.getProperty("user.name")}\n")
        run("mosquitto", "-c", "$dir/conf")
        awaitPort(port)
    }

    /**
     * Reverse order stops the clients started by a test before the broker they depend on.
     */
    @AfterTest fun stop() = processes.reversed().forEach { it.destroy() }

    /**
     * The "outlets" setting holds topic-list lines. When it is empty, the driver has only what
     * zigbee2mqtt publishes to list.
     */
    private fun driver(pass: String, lines: String = "") =
        Drivers.create("mqtt", "127.0.0.1:$port", mapOf("username" to "tank", "password" to pass, "outlets" to lines))

    @Test
    fun zigbee2mqttPlugsAreListedAndSwitched() = runBlocking {
        run("stubs/zigbee2mqtt", "127.0.0.1", "$port", "tank", "secret")
        // The pause gives the stub time to connect and publish its devices before the driver looks
        // for them.
        Thread.sleep(1_500)
        val d = driver("secret")
        assertEquals(listOf("z:heater" to false, "z:fan" to false), d.outlets().map { it.dpId to it.on })
        d.setOutlet("z:heater", true)
        val until = System.currentTimeMillis() + 5_000
        // The switch reaches the plug through the broker and comes back as a state message, so the
        // loop polls for up to five seconds before the final check.
        while (d.outlets().first().on != true && System.currentTimeMillis() < until) Thread.sleep(100)
        assertEquals(true, d.outlets().first { it.dpId == "z:heater" }.on)
        d.close()
    }

    @Test
    fun aWrongPasswordIsRefusedWithTheBrokersReason() = runBlocking {
        // The broker refuses the login, and the failure must come from the first listing with a
        // message explaining why.
        val e = assertFailsWith<DriverException> { driver("wrong").outlets() }
        assertEquals("The broker refused the username or password", e.message)
    }

    /**
     * The "-r" flag publishes a retained message, so a subscriber that connects later still
     * receives the last state.
     */
    private fun pub(topic: String, payload: String) =
        ProcessBuilder("mosquitto_pub", "-p", "$port", "-u", "tank", "-P", "secret", "-r", "-t", topic, "-m", payload).start().waitFor()

    @Test
    fun aTopicListPlugReadsItsStateAndPublishesItsPayloads() = runBlocking {
        // The state is published before the driver exists, so the driver's first listing can only
        // see it because the message is retained.
        pub("tank/lamp/state", """{"POWER":"ON"}""")
        // The line format is label, command topic, on payload, off payload, then state topic.
        val d = driver("secret", "Lamp | tank/lamp/set | ON | OFF | tank/lamp/state")
        val lamp = d.outlets().single()
        assertEquals("Lamp" to true, lamp.label to lamp.on)
        // The "-C 1" option makes the subscriber exit after one message, and "-W 5" makes it give
        // up after five seconds. This thread therefore ends even if no command ever arrives.
        val heard = ProcessBuilder("mosquitto_sub", "-p", "$port", "-u", "tank", "-P", "secret", "-C", "1", "-W", "5", "-t", "tank/lamp/set").start()
        // The plug's side: take the command, then report the new state.
        var got = ""
        // got is read only after plug.join(), and the join guarantees that the value written by
        // the thread is visible.
        val plug = Thread { got = heard.inputStream.bufferedReader().readText().trim(); pub("tank/lamp/state", """{"POWER":"$got"}""") }.apply { start() }
        // The short pause lets the subscriber attach to the command topic before setOutlet
        // publishes on it.
        Thread.sleep(300)
        d.setOutlet(lamp.dpId, false)
        plug.join()
        assertEquals("OFF", got)
        assertEquals(false, d.outlets().single().on)
        d.close()
    }

    @Test
    fun anMqttClimateSensorGivesAReadingAfterAPublish() {
        val address = com.home.smartstrip.share.NetSensors.address(com.home.smartstrip.share.NetSpec(
            "mqtt", "127.0.0.1:$port", "tank/sensor", user = "tank", secret = "secret"))
        // This first read is made before anything is published on the topic. The loop below shows
        // that read returns null until a reading has arrived.
        com.home.smartstrip.share.NetSensors.read(address)
        Thread.sleep(500)
        pub("tank/sensor", """{"temperature": 25.5, "humidity": 61}""")
        val until = System.currentTimeMillis() + 5_000
        while (com.home.smartstrip.share.NetSensors.read(address) == null && System.currentTimeMillis() < until) Thread.sleep(100)
        val reading = com.home.smartstrip.share.NetSensors.read(address)!!
        assertEquals(25.5 to 61.0, reading.tempC to reading.humidity)
        // keepOnly with an empty set clears the sensor registered at this address.
        com.home.smartstrip.share.NetSensors.keepOnly(emptySet())
    }
}
