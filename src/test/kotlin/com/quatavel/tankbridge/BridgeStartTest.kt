/*
 * Starts a Bridge on a temporary Store and checks its pairing state and that its identity persists
 * across a restart. It then shows that Store.load keeps an unreadable state.json aside in another
 * file instead of overwriting it.
 */
package com.quatavel.tankbridge

import com.home.smartstrip.share.Wire
import java.io.File
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class BridgeStartTest {
    @Test
    fun startsAndShowsAPairingCodeThatSurvivesARestart() {
        val dir = Files.createTempDirectory("bridge").toFile()
        // Uses a fixed port, which must be free when the test runs.
        val bridge = Bridge(Store(dir), "Test", port = 48390, announce = false)
        bridge.start()
        try {
            // The pairing code exists while the bridge is unpaired, and showCode lays it out as
            // two groups of four digits.
            val code = bridge.code ?: error("no pairing code")
            assertTrue(Regex("\\d{4} \\d{4}").matches(Wire.showCode(code)), Wire.showCode(code))
            assertTrue(bridge.node.pairingOpen)
            assertEquals("Waiting to be added to an aquarium", bridge.headline())
        } finally {
            bridge.stop()
        }
        // The identity written at the first start is the one the next start reads.
        assertEquals(bridge.node.id, Store(dir).load().instanceId)
    }

    @Test
    fun anUnreadableStateFileIsKeptAsideNotWrittenOver() {
        val dir = Files.createTempDirectory("bridge").toFile()
        // The state is cut off mid-string, so it cannot parse.
        val cut = """{"instanceId":"a1","household":{"id":"h","key":"k","name":"Ho"""
        File(dir, "state.json").writeText(cut)
        val fresh = Store(dir).load()
        assertEquals(fresh, Store(dir).load())
        // Apart from state.json, the directory holds exactly one file, and that file carries the
        // cut text unchanged.
        assertEquals(listOf(cut), dir.listFiles()!!.filter { it.name != "state.json" }.map { it.readText() })
    }
}
