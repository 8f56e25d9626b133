/*
 * Tests pairing, snapshot sync, notes and member removal between a Bridge and a ShareNode guest
 * that plays the phone, both talking over loopback. Each test instance gets a fresh temporary
 * directory and a port near 48400, and starts the bridge in its constructor with announce off; the
 * bridge is stopped after each test. The guest's host always hands out the shared home Household
 * and adopts any snapshot it is sent unchanged. Tests reach the bridge through hello, pair or
 * pairWithCode, then sync and notes, and check what was persisted by loading a new Store on the
 * same directory. raw sends hand-built frames to check the bridge's refusals.
 */
package com.quatavel.tankbridge

import com.home.smartstrip.share.Alert
import com.home.smartstrip.share.Content
import com.home.smartstrip.share.Household
import com.home.smartstrip.share.NodeHost
import com.home.smartstrip.share.NotesAsk
import com.home.smartstrip.share.Peer
import com.home.smartstrip.share.SDevice
import com.home.smartstrip.share.ShareNode
import com.home.smartstrip.share.Snapshot
import com.home.smartstrip.share.Wire
import java.io.DataInputStream
import java.io.DataOutputStream
import java.net.Socket
import java.nio.file.Files
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.serialization.encodeToString

/** Two real ShareNodes on 127.0.0.1: a Bridge as host and a guest playing the phone. */
class SharingTest {
    private val dir = Files.createTempDirectory("share").toFile()
    /**
     * The offset comes from the clock so that runs started close together are less likely to share
     * a port, e.g. a nanoTime ending in ...123 gives 123 % 80 = 43, so port 48443.
     */
    private val port = 48400 + (System.nanoTime() % 80).toInt()
    private val bridge = Bridge(Store(dir), "Bridge", port = port, announce = false).also { it.start() }
    /**
     * The second argument is the key, built here from two fresh ids joined together.
     */
    private val home = Household(Wire.newId(), Wire.newId() + Wire.newId(), "Home")
    private val phone = ShareNode(object : NodeHost {
        override fun household() = home
        // Returning the incoming snapshot means the guest adopts whatever the bridge sends back.
        override fun merge(theirs: Snapshot?) = theirs
        override fun joined(household: Household) {}
    }, "phone-1", "Phone", "phone").also { it.knockPort = port }

    @AfterTest fun stop() = bridge.stop()

    /**
     * assertNotNull returns the non-null peer, so a hello that gets no answer fails the test here.
     */
    private fun peer(): Peer = assertNotNull(phone.hello("127.0.0.1", port))

    private fun paired(): Peer {
        // Needs the bridge to be showing a code, which it does only while unjoined; the pair holds
        // the peer that was found and the bridge's reply.
        val (found, reply) = assertNotNull(phone.pairWithCode(bridge.code!!, home, listOf("127.0.0.1")))
        assertTrue(reply.ok)
        return found
    }

    /**
     * Every snapshot is stamped now and authored by phone-1, so only rev and content vary between
     * calls.
     */
    private fun snapshot(rev: Long, content: Content) = Snapshot(rev, System.currentTimeMillis(), "phone-1", content)

    /** One raw frame to the bridge, as a guest that holds [key] would send it. */
    private fun raw(frame: ByteArray): ByteArray = Socket("127.0.0.1", port).use { s ->
        Wire.writeFrame(DataOutputStream(s.getOutputStream()), frame)
        // Each call opens its own connection and reads exactly one reply frame; callers check only
        // the first byte of the reply.
        Wire.readFrame(DataInputStream(s.getInputStream()))
    }

    @Test
    fun pairingWithTheShownCodeJoinsAndSavesTheHousehold() {
        paired()
        // After a successful pairing the code is gone, and the household read back through a new
        // Store shows it was written to disk.
        assertTrue(bridge.joined())
        assertNull(bridge.code)
        assertEquals(home, Store(dir).load().household)
    }

    @Test
    fun wrongCodesAreRefusedAndTheFifthKillsTheCode() {
        val code = bridge.code!!
        // Guarantees a code that differs from the shown one, e.g. a shown "00000000" makes the
        // wrong code "11111111".
        val wrong = if (code == "00000000") "11111111" else "00000000"
        // Four misses leave the code alive, so the right code still pairs on the next try.
        repeat(4) { assertNull(phone.pair(peer(), wrong, home)) }
        assertNotNull(phone.pair(peer(), code, home)).let { assertTrue(it.ok) }
        // Leaving shows a new code, which the next five misses then use up.
        bridge.leave()
        val next = bridge.code!!
        repeat(5) { assertNull(phone.pair(peer(), wrong, home)) }
        // After the fifth miss even the correct code is refused, so the bridge stays unjoined.
        assertNull(phone.pair(peer(), next, home))
        assertFalse(bridge.joined())
    }

    @Test
    fun pairingAsksArrivingAtOnceJoinOneDeviceAndCountEveryWrongTry() {
        val p = peer()
        val wrong = if (bridge.code == "00000000") "11111111" else "00000000"
        for (code in listOf(bridge.code!!, wrong)) {
            val go = java.util.concurrent.CountDownLatch(1)
            val pool = java.util.concurrent.Executors.newFixedThreadPool(8)
            // All eight tasks wait on the latch, so the asks reach the bridge together; a task
            // counts only if it gets a reply and that reply is ok.
            val asks = (1..8).map { pool.submit<Boolean> { go.await(); phone.pair(p, code, home)?.ok == true } }
            go.countDown()
            // With the right code exactly one of the eight may join; with the wrong code none may.
            assertEquals(if (code == wrong) 0 else 1, asks.count { it.get() })
            pool.shutdown()
            // Leaving after the successful round gives the wrong-code round a fresh code to wear
            // out.
            if (code != wrong) bridge.leave()
        }
        // The eight wrong tries killed the new code.
        assertFalse(peer().hello.pairing)
    }

    @Test
    fun syncAdoptsANewerSnapshotOnlyAndRecordsThePhone() {
        val p = paired()
        val setup = Content(devices = listOf(SDevice(1, "Strip", "tasmota", "127.0.0.1:1")))
        // rev 2 is newer than anything the bridge holds, so it adopts the content, returns it and
        // persists it.
        assertEquals(setup, phone.sync(p, home, snapshot(2, setup))?.content)
        assertEquals(setup, Store(dir).load().snapshot?.content)
        assertEquals(listOf("phone-1"), bridge.members().map { it.id })
        // An older revision changes nothing and gets the bridge's own back.
        assertEquals(setup, phone.sync(p, home, snapshot(1, Content()))?.content)
        // A guest with another household's key is refused.
        assertNull(phone.sync(p, Household(home.id, "other", ""), snapshot(3, Content())))
        // The right key under another household id is refused as well.
        assertNull(phone.sync(p, Household("elsewhere", home.key, ""), snapshot(3, Content())))
    }

    @Test
    fun notesCarryToldTroublesAndStaleOrBadlySealedAsksAreRefused() {
        paired()
        // Registers a trouble under device/1/down; the lambda builds the Alert the phone should
        // receive in its notes.
        bridge.engine.troubles.report("device/1/down", true, 0, System.currentTimeMillis()) {
            Alert("device/1/down", "Strip is offline", "Strip is not answering at home.")
        }
        assertEquals(listOf("Strip is offline"), phone.notes("127.0.0.1", home, port)?.map { it.title })
        val key = Wire.keyBytes(home)
        // A notes ask stamped three minutes in the past, sealed with the right household key.
        val stale = NotesAsk("phone-1", System.currentTimeMillis() - 180_000, Wire.newId())
        // The frame is one letter for the kind of ask, the tag of the household id, then the
        // sealed JSON.
        val frame = byteArrayOf('A'.code.toByte()) + Wire.tag(home.id) +
            Wire.seal(key, Wire.json.encodeToString(stale).toByteArray())
        // A reply starting with 'N' is the bridge's refusal.
        assertEquals('N', raw(frame)[0].toInt().toChar())
        // Sealed with a key derived from a pairing code instead of the household key, so it must
        // be refused too.
        val bad = byteArrayOf('S'.code.toByte()) + Wire.tag(home.id) + Wire.seal(Wire.codeKey("12345678"), "{}".toByteArray())
        assertEquals('N', raw(bad)[0].toInt().toChar())
    }

    @Test
    fun aRemovedMemberIsRefusedAndRemovingTheBridgeMakesItLeave() {
        val p = paired()
        // Puts phone-2 on the removed list as rev 1.
        phone.sync(p, home, snapshot(1, Content(removed = listOf("phone-2"))))
        val other = ShareNode(object : NodeHost {
            override fun household() = home
            override fun merge(theirs: Snapshot?) = theirs
            override fun joined(household: Household) {}
        }, "phone-2", "Old phone", "phone")
        // It gets only the tombstones back, and neither its snapshot nor its visit is kept.
        assertEquals(Content(removed = listOf("phone-2")), other.sync(p, home, snapshot(5, Content()))?.content)
        // rev stays at 1, so the removed guest's rev 5 was not adopted.
        assertEquals(1, bridge.snapshot()?.rev)
        assertEquals(listOf("phone-1"), bridge.members().map { it.id })
        val old = Store(dir).load().instanceId
        // Listing the bridge's own instance id as removed makes it leave: it is unjoined, shows a
        // new code and the household is cleared from disk.
        phone.sync(p, home, snapshot(6, Content(removed = listOf(old))))
        assertFalse(bridge.joined())
        assertNotNull(bridge.code)
        assertNull(Store(dir).load().household)
    }
}
