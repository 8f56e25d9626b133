/*
 * Runs a Bridge against an ONVIF camera server and asks for frames through engine.command. Two
 * camera entries are saved at the same address, one with the right credentials and one without.
 * Answers carry either a base64 picture or the camera's error text. The second test calls smaller
 * directly with inputs it must return as the same array instance: small, unreadable, extremely
 * wide and damaged.
 */
package com.quatavel.tankbridge

import com.home.smartstrip.share.Content
import com.home.smartstrip.share.Household
import com.home.smartstrip.share.Outside
import com.home.smartstrip.share.SCamera
import com.home.smartstrip.share.Snapshot
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.nio.file.Files
import java.util.Base64
import javax.imageio.ImageIO
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import stubs.camera.OnvifCam

class CameraTest {
    @Test
    fun frameFetchesTheOnvifSnapshotShrunkAndAWrongPasswordGivesTheCamerasError() = runBlocking {
        val cam = OnvifCam("admin", "fish")
        val dir = Files.createTempDirectory("cam").toFile()
        val store = Store(dir)
        // The store is seeded with a household and snapshot before start, so the bridge loads both
        // cameras from it.
        store.save(store.load().copy(household = Household("h", "k"), snapshot = Snapshot(1, 1, "phone", Content(cameras = listOf(
            SCamera(1, "Tank cam", "127.0.0.1:${cam.port}", username = "admin", password = "fish"),
            SCamera(2, "Wrong", "127.0.0.1:${cam.port}", username = "admin", password = "cat"))))))
        val bridge = Bridge(store, "Bridge", port = 48491, announce = false)
        bridge.start()
        try {
            // frame takes a camera id and answers with a base64 picture.
            val answer = bridge.engine.command(Outside.Ask("frame", 1))
            assertTrue(answer.ok, answer.error)
            val image = ImageIO.read(ByteArrayInputStream(Base64.getDecoder().decode(answer.picture)))
            // The snapshot arrives shrunk to 1280 by 720.
            assertEquals(1280 to 720, image.width to image.height)
            val refused = bridge.engine.command(Outside.Ask("frame", 2))
            assertFalse(refused.ok)
            assertEquals("The camera refused: Sender not authorized", refused.error)
            // An id absent from the snapshot gets its own message.
            assertEquals("That camera is not part of this aquarium any more", bridge.engine.command(Outside.Ask("frame", 3)).error)
        } finally {
            bridge.stop()
            cam.stop()
        }
    }

    @Test
    fun smallerKeepsSmallOrUnreadableInputAndScalesLargeOnes() {
        val small = ByteArray(1000) { 1 }
        // This checks identity, not equality: === shows that the input array itself came back.
        assertTrue(small === smaller(small))
        // 200 000 identical bytes that are not an image.
        val junk = ByteArray(200_000) { 3 }
        assertTrue(junk === smaller(junk))
        // 20 000 by 15 pixels; seeded random pixels give a large JPEG that is the same on every
        // run.
        val banner = BufferedImage(20_000, 15, BufferedImage.TYPE_INT_RGB)
        val random = java.util.Random(1)
        for (x in 0 until 20_000) for (y in 0 until 15) banner.setRGB(x, y, random.nextInt())
        val flat = ByteArrayOutputStream().also { ImageIO.write(banner, "jpeg", it) }.toByteArray()
        assertTrue(flat === smaller(flat), "too flat to scale")
        // fill's end index is exclusive, so bytes 2 through 199 are overwritten and the JPEG start
        // marker in bytes 0 and 1 survives.
        val damaged = flat.copyOf().also { it.fill(0x55, 2, 200) }
        assertTrue(damaged === smaller(damaged), "a damaged header")
    }
}
