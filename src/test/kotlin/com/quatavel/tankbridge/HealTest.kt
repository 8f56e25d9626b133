/*
 * HealTest saves a Tuya strip under a host where it does not listen. It then waits for the running
 * Bridge to find the strip and save the corrected host as the next snapshot revision.
 * BackupTimerTest has Engine.run carry out a scheduled switch on a strip whose params set
 * backupTimer. It checks that the strip also gets a countdown reaching to the next scheduled
 * change of that outlet.
 */
package com.quatavel.tankbridge

import com.home.smartstrip.protocol.ProtocolVersion
import com.home.smartstrip.share.Content
import com.home.smartstrip.share.Household
import com.home.smartstrip.share.SDevice
import com.home.smartstrip.share.Snapshot
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import stubs.tuya.TuyaStrip

class HealTest {
    @Test
    fun aTuyaStripFoundAtANewAddressIsSavedAsTheNextRevision() {
        val strip = TuyaStrip("dev9", "0123456789abcdef", ProtocolVersion.V3_3)
        val dir = Files.createTempDirectory("heal").toFile()
        val params = """{"devId":"dev9","localKey":"0123456789abcdef","version":"3.3"}"""
        val store = Store(dir)
        // Revision 4 holds the wrong host, so the bridge must find the strip and save the change.
        store.save(store.load().copy(household = Household("h", "k"),
            snapshot = Snapshot(4, 1, "phone", Content(devices = listOf(SDevice(1, "Strip", "tuya", "127.0.0.9", params))))))
        val bridge = Bridge(store, "Bridge", port = 48490, announce = false)
        bridge.start()
        try {
            // Polls the saved file for up to forty seconds, until the revision moves off 4.
            val until = System.currentTimeMillis() + 40_000
            while (Store(dir).load().snapshot?.rev == 4L && System.currentTimeMillis() < until) Thread.sleep(200)
            val saved = Store(dir).load().snapshot!!
            // One step: revision 4 becomes 5.
            assertEquals(5, saved.rev)
            assertEquals("127.0.0.1", saved.content.devices.single().host)
            // The bridge's recent log records the move by device name.
            assertEquals(true, bridge.recent().any { it.endsWith("Strip moved to 127.0.0.1") })
        } finally {
            bridge.stop()
            strip.stop()
        }
    }
}

class BackupTimerTest {
    @Test
    fun aScheduledSwitchSetsTheStripsOwnCountdownToTheNextChange() = kotlinx.coroutines.runBlocking {
        val strip = TuyaStrip("dev8", "0123456789abcdef", ProtocolVersion.V3_4)
        try {
            val engine = Engine({})
            val now = java.time.ZonedDateTime.now()
            val later = now.plusHours(2)
            // Switches outlet 2 on now; the second schedule turns it off two hours later.
            val on = com.home.smartstrip.share.SSchedule(1, "2", true, now.hour, now.minute, deviceId = 1)
            engine.load(Content(
                devices = listOf(SDevice(1, "Strip", "tuya", "127.0.0.1",
                    """{"devId":"dev8","localKey":"0123456789abcdef","version":"3.4","backupTimer":"1"}""")),
                schedules = listOf(on, com.home.smartstrip.share.SSchedule(2, "2", false, later.hour, later.minute, deviceId = 1))))
            // run reports true when the switch went through.
            assertEquals(true, engine.run(on))
            assertEquals(kotlinx.serialization.json.JsonPrimitive(true), strip.dps["2"])
            // The strip's dp 10 holds the countdown in seconds.
            val countdown = strip.dps["10"]!!.content.toInt()
            // Two hours less the seconds already gone this minute, plus the 90 s grace.
            assertEquals(true, countdown in 7_140..7_290, "countdown $countdown")
        } finally {
            strip.stop()
        }
    }
}
