/*
 * Runs a Bridge whose snapshot opens outside access, and reaches it through a relay server the way
 * a phone away from home would. Through the relay it switches and lists outlets, asks for alerts
 * and pulls a camera frame. It then checks that the outside door closes after the bridge leaves.
 * The second test calls OutsideAgent.answer directly to show which sealed asks it refuses.
 */
package com.quatavel.tankbridge

import com.home.smartstrip.share.Content
import com.home.smartstrip.share.FrameDoor
import com.home.smartstrip.share.OutsideRoute
import com.home.smartstrip.share.SCamera
import com.home.smartstrip.share.Household
import com.home.smartstrip.share.Outside
import com.home.smartstrip.share.OutsideAgent
import com.home.smartstrip.share.OutsideDriver
import com.home.smartstrip.share.SDevice
import com.home.smartstrip.share.Snapshot
import java.nio.file.Files
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import stubs.camera.OnvifCam
import stubs.relay.Relay

/** The phone away from home reaches the running bridge through the relay stand-in, https://relay.example by stubs/hosts. */
class OutsideTest {
    /**
     * Listens on port 443 with a TLS key store loaded from a file.
     */
    private val relay = Relay(443, "127.0.0.2", java.io.File("stubs/stand-in.p12"))
    private val url = "https://relay.example"
    private val device = FakeTasmota()
    /**
     * home and away share the household id but not the key, and outside asks are sealed with
     * away's key.
     */
    private val home = Household("h1", "household-key", "Home")
    private val away = Household("h1", "outside-key", "Home")

    private val cam = OnvifCam("admin", "fish")

    @AfterTest fun stop() { relay.stop(); device.stop(); cam.stop() }

    @Test
    fun thePhoneSwitchesAndListsThroughTheRelayUntilTheBridgeLeaves() = runBlocking {
        val store = Store(Files.createTempDirectory("out").toFile())
        // outside = true, with outsideKey set to away's key, lets asks sealed by away reach the
        // bridge.
        store.save(store.load().copy(household = home, snapshot = Snapshot(1, 1, "phone", Content(
            devices = listOf(SDevice(1, "Strip", "tasmota", "127.0.0.1:${device.port}")),
            cameras = listOf(SCamera(1, "Tank cam", "127.0.0.1:${cam.port}", username = "admin", password = "fish")),
            outside = true, outsideKey = away.key))))
        val bridge = Bridge(store, "Bridge", port = 48493, announce = false)
        bridge.start()
        try {
            val until = System.currentTimeMillis() + 5_000
            // Waits up to five seconds for the bridge to open its outside connection.
            while (!bridge.outsideOpen() && System.currentTimeMillis() < until) Thread.sleep(50)
            // Drives device 1 through the relay, as a phone would.
            val strip = OutsideDriver(away, 1, url)
            strip.setOutlet("2", true)
            assertEquals(true, device.power["2"])
            // The outlet list reflects the switch just made.
            assertEquals(listOf("1" to false, "2" to true), strip.outlets().map { it.dpId to it.on })
            assertTrue(Outside.ask(away, Outside.Ask("alerts"), url).ok)
            // A camera's frame comes through the relay to the phone's local frame door.
            OutsideRoute.household = away
            val frame = javax.imageio.ImageIO.read(java.net.URL(FrameDoor.url(1)).openStream())
            // The frame arrives shrunk to 1280 by 720, as on the local path.
            assertEquals(1280 to 720, frame.width to frame.height)
            bridge.leave()
            // The run loop's next pass (every 15 s) closes the door.
            val closing = System.currentTimeMillis() + 20_000
            while (bridge.outsideOpen() && System.currentTimeMillis() < closing) Thread.sleep(200)
            assertFalse(bridge.outsideOpen())
        } finally {
            bridge.stop()
        }
    }

    @Test
    fun staleRepeatedAndForeignAsksGetNoAnswer() {
        // Answers every accepted ask with ok.
        val agent = OutsideAgent(away, url) { Outside.Answer(ok = true) }
        val fresh = Outside.seal(away, Outside.Ask("alerts", at = System.currentTimeMillis(), id = "a1"))
        // The answer opens with away's key and echoes the ask's id in re.
        val answer = assertNotNull(Outside.openAnswer(away, assertNotNull(agent.answer(fresh))))
        assertEquals("a1", answer.re)
        // Replaying the same sealed ask gets nothing.
        assertNull(agent.answer(fresh))
        // An ask three minutes old is too stale.
        val stale = Outside.seal(away, Outside.Ask("alerts", at = System.currentTimeMillis() - 180_000, id = "a2"))
        assertNull(agent.answer(stale))
        // Sealed with home's key, the ask is foreign to this agent.
        assertNull(agent.answer(Outside.seal(home, Outside.Ask("alerts", at = System.currentTimeMillis(), id = "a3"))))
    }
}
