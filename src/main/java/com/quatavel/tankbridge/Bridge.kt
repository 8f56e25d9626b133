/*
 * Shrinks large JPEG images before use by scaling them to a maximum width and re-encoding them at
 * quality 0.7, and returns the input unchanged whenever that fails or doesn't help.
 *
 * Keeps this computer's place in an aquarium household and drives a share node and a schedule
 * engine from it. Phones reach it through the NodeHost callbacks: joined adopts a household, merge
 * adopts newer snapshots and seen records members. Each change replaces the single saved value
 * with a copy, writes it through the store and reloads the engine where the content changed. start
 * must come first: it wires the camera helpers, starts the node and Bluetooth listener, and spawns
 * a loop that refreshes the pairing code or runs the engine, syncs and checks devices. Log lines
 * and change listeners feed the view, and stop ends the loop and closes the outside door.
 */
package com.quatavel.tankbridge

import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import javax.imageio.IIOImage
import javax.imageio.ImageIO
import javax.imageio.ImageWriteParam
import com.home.smartstrip.camera.Onvif
import com.home.smartstrip.share.CameraFrames
import com.home.smartstrip.share.Content
import com.home.smartstrip.share.Household
import com.home.smartstrip.share.Member
import com.home.smartstrip.share.NodeHost
import com.home.smartstrip.share.Outside
import com.home.smartstrip.share.OutsideAgent
import com.home.smartstrip.share.ShareNode
import com.home.smartstrip.share.Snapshot
import java.net.InetAddress
import java.time.LocalTime
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull

/** Scales a large JPEG down to at most [maxWidth] wide and re-encodes it; keeps the original when that isn't smaller. */
fun smaller(jpeg: ByteArray, maxWidth: Int = 1280): ByteArray {
    if (jpeg.size < 120_000) return jpeg // Already small enough.
    val buffer = ByteArrayOutputStream()
    val writer = ImageIO.getImageWritersByFormatName("jpeg").next()
    // A damaged picture, or one so flat that its scaled height rounds to 0, is kept as it came.
    try {
        val image = ImageIO.read(ByteArrayInputStream(jpeg)) ?: return jpeg
        val w = minOf(image.width, maxWidth)
        // Keeps the aspect ratio with integer division, so 4000×3000 becomes 1280×960; narrower images
        // keep their size but are still re-encoded.
        val h = image.height * w / image.width
        // The RGB target drops any alpha channel.
        val out = BufferedImage(w, h, BufferedImage.TYPE_INT_RGB)
        val g = out.createGraphics()
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR)
        g.drawImage(image, 0, 0, w, h, null)
        g.dispose()
        // Closing the cached stream hands all its bytes on to buffer.
        ImageIO.createImageOutputStream(buffer).use { stream ->
            writer.output = stream
            writer.write(null, IIOImage(out, null, null), writer.defaultWriteParam.also {
                it.compressionMode = ImageWriteParam.MODE_EXPLICIT
                it.compressionQuality = 0.7f
            })
        }
    } catch (e: Exception) {
        return jpeg
    } finally {
        writer.dispose()
    }
    // Re-encoding can grow a file that was already well compressed, so the smaller result is kept.
    return buffer.toByteArray().takeIf { it.size < jpeg.size } ?: jpeg
}

/** Bridge logic: holds the household, runs the pairing code, merges
 *  snapshots pushed by phones, persists everything, and owns a node and
 *  engine. */
class Bridge(
    private val store: Store,
    name: String? = null,
    private val port: Int = 48320,
    private val announce: Boolean = true,
) : NodeHost {

    /**
     * The whole persisted state as one value. Writers replace it under the object lock, and
     * Volatile lets unlocked readers on other threads see the newest copy.
     */
    @Volatile private var saved: Saved = store.load()

    /** This computer's display name. */
    val name: String = name
        ?: runCatching { InetAddress.getLocalHost().hostName }.getOrNull()?.takeIf { it.isNotBlank() }
        ?: "Computer"

    /**
     * Built from the stored instance id, so the node keeps the same identity across restarts;
     * this.name is the resolved display name, not the constructor argument.
     */
    val node = ShareNode(this, saved.instanceId, this.name, "computer")
    val engine = Engine(::log, ::moved)   // a device that moved is saved at once
    /** Listens for Bluetooth broadcasts; started when announcing. */
    val ear = BleEar(::log)
    /**
     * Holds at most the 200 newest stamped lines. It is locked on its own because log is called
     * from the loop, the node and the engine alike.
     */
    private val lines = ArrayDeque<String>()
    private val listeners = CopyOnWriteArrayList<() -> Unit>()
    @Volatile private var running = false

    /** Relay used by the outside door. */
    var relay: String = Outside.RELAY

    /** Leave the household and open a fresh pairing code. */
    @Synchronized fun leave() {
        // Clearing household, snapshot and members together makes joined() false and empties the
        // removal list, while the instance id is kept for the next join.
        saved = saved.copy(household = null, snapshot = null, members = emptyList())
        store.save(saved)
        engine.load(Content())
        log("Disconnected from the aquarium")
        freshCode()
    }

    /** The code to type on the phone, and when it stops being valid. */
    @Volatile var code: String? = null
        private set
    /**
     * Wall-clock milliseconds after which the run loop opens a new code; it is checked only while
     * there is no household.
     */
    private var codeUntil = 0L

    /** The outside door: while you're away from home it gives phones access
     *  to the aquarium through this computer. */
    @Volatile private var outside: OutsideAgent? = null
    /**
     * The household the running door was built with. tendOutside compares it with the wanted one,
     * so a changed outside key stops the old door and starts a new one in the same call.
     */
    private var outsideFor: Household? = null
    fun outsideOpen() = outside != null

    /** Start the outside door when this computer runs an aquarium with outside
     *  access on; stop it when they stop. Called from the run loop and after
     *  changes. */
    @Synchronized private fun tendOutside() {
        val content = saved.snapshot?.content
        // The outside door uses the household's outside key in place of its own.
        val wanted = saved.household?.let { h ->
            content?.outsideKey?.takeIf { it.isNotBlank() }?.let { Household(h.id, it, h.name) }
        }
        // The door needs the loop running, a household, a non-blank outside key and outside set to
        // true. Because stop() clears running first, its call here shuts the door.
        val want = running && wanted != null && content?.outside == true
        if (outside != null && (!want || wanted != outsideFor)) {
            outside?.stop(); outside = null; outsideFor = null
            log("Outside access is off: the aquarium is reached at home only")
        }
        if (want && outside == null && wanted != null) {
            // Each request from away blocks on the engine for up to 18 seconds. A timeout, or a
            // null result from the engine, becomes a failed answer rather than leaving the relay
            // waiting.
            outside = OutsideAgent(wanted, relay) { ask ->
                runBlocking {
                    withTimeoutOrNull(18_000) { engine.command(ask) }
                } ?: Outside.Answer(false, error = "The device did not answer at home")
            }.also { it.start() }
            outsideFor = wanted
            log("Outside access is on: phones away from home reach the aquarium through this computer")
        }
    }

    /** Called when the view should redraw. */
    fun onChange(listener: () -> Unit) { listeners.add(listener) }
    /**
     * Failures in a listener are swallowed, so one listener cannot stop the rest or break the
     * caller.
     */
    private fun changed() { listeners.forEach { runCatching { it() } } }

    fun log(text: String) {
        val stamped = LocalTime.now().format(DateTimeFormatter.ofPattern("HH:mm")) + "  " + text
        synchronized(lines) {
            // Oldest lines drop first, so the 201st line evicts the first.
            lines.addLast(stamped); while (lines.size > 200) lines.removeFirst()
        }
        println(stamped)
        changed()
    }
    fun recent(): List<String> = synchronized(lines) { lines.toList() }

    fun members(): List<Member> = saved.members
    fun joined(): Boolean = saved.household != null
    fun snapshot(): Snapshot? = saved.snapshot

    override fun household(): Household? = saved.household

    /** Adopt a snapshot from a phone when it is newer than ours. */
    @Synchronized override fun merge(theirs: Snapshot?): Snapshot? {
        // A phone removed this computer: leave the household.
        if (theirs != null && saved.household != null && theirs.content.removed.contains(saved.instanceId)) {
            log("This computer was removed from the aquarium from one of its phones")
            leave(); return null
        }
        // A snapshot that newerThan does not rank above ours changes nothing, and our current
        // snapshot is returned so the caller learns it.
        if (theirs != null && theirs.newerThan(saved.snapshot)) {
            // Forget members that the new setup removed.
            val removed = theirs.content.removed
            // Pruning members before storing the snapshot means the single save below writes both
            // changes together.
            saved = saved.copy(members = saved.members.filter { it.id !in removed })
            saved = saved.copy(snapshot = theirs)
            store.save(saved)
            engine.load(theirs.content)
            val on = theirs.content.schedules.count { it.enabled }
            log("Setup updated: $on schedules, ${theirs.content.devices.size} devices")
            tendOutside()
        }
        return saved.snapshot
    }

    /** Whether a member named `memberId` is on the removal list. */
    override fun isRemoved(memberId: String): Boolean =
        (saved.snapshot?.content?.removed ?: emptyList()).contains(memberId)

    /** Adopt the household from a join. */
    @Synchronized override fun joined(household: Household) {
        saved = saved.copy(household = household, snapshot = null, members = emptyList())
        store.save(saved)
        engine.load(Content())
        code = null
        log("Joined ${household.name.ifBlank { "an aquarium" }}")
    }

    /** What the engine has recently told, as notes for the outside door. */
    override fun notes(): List<Outside.Note> =
        engine.troubles.told().map { Outside.Note(it.key, it.title, it.text) }

    /** Remember who was just seen. */
    @Synchronized override fun seen(member: Member) {
        // Removed members are not listed.
        if (member.id in (saved.snapshot?.content?.removed ?: emptyList())) return
        // Dropping any old entry for this id and appending keeps one entry per member, with the
        // most recently seen last.
        saved = saved.copy(members = saved.members.filter { it.id != member.id } + member)
        store.save(saved)
        changed()
    }

    /** A device was found at a new address; save it. */
    @Synchronized private fun moved(deviceId: Long, host: String) {
        val snap = saved.snapshot ?: return
        val devices = snap.content.devices
            .map { if (it.id == deviceId) it.copy(host = host) else it }
        val content = snap.content.copy(devices = devices)
        // The edit becomes a new revision, one above the current one and stamped with this
        // instance and the current time, which phones can pull on their next sync.
        saved = saved.copy(snapshot = Snapshot(
            snap.rev + 1, System.currentTimeMillis(), saved.instanceId, content))
        store.save(saved)
        engine.load(content)
    }

    /** Open a fresh pairing code. */
    private fun freshCode() {
        code = node.openPairing(false, 10)
        // Valid for nine minutes (540,000 ms). Because the loop checks every 15 seconds, the next
        // code opens up to about 15 seconds after that.
        codeUntil = System.currentTimeMillis() + 9 * 60_000
        changed()
    }

    /** Pull the newest setup from every member. */
    fun syncNow() {
        val h = saved.household ?: return
        // Known member addresses help discovery find them.
        val persisted = saved.members.map { it.address }.filter { it.isNotBlank() }
        // Stored addresses are passed as hints. Each found member is synced in turn, a null result
        // skips it, and each result goes through merge, which adopts it only when it is newer than
        // what is held.
        for (m in node.discover(1_200, persisted)) {
            val theirs = node.sync(m, h, saved.snapshot) ?: continue
            merge(theirs)
        }
    }

    /** Run the station: accept phones, sync, and watch the aquarium. */
    fun start() {
        CameraFrames.onvifSnapshots = { host, user, pass -> Onvif.snapshotUris(host, user, pass) }
        CameraFrames.shrink = ::smaller
        saved.snapshot?.let { engine.load(it.content) }
        node.start(port, announce)
        log("Tankside Bridge is running on $name")
        if (saved.household == null) freshCode()
        running = true
        engine.ble = { ear.fresh(it) }
        if (announce) ear.start()
        // A daemon thread, so it does not keep the process alive. runCatching drops any failure in
        // one pass, and the loop carries on after the sleep.
        thread(isDaemon = true, name = "tank-bridge") {
            var lastSync = 0L
            var lastCheck = 0L
            var lastClimate = 0L
            while (running) {
                runCatching {
                    val now = System.currentTimeMillis()
                    tendOutside()
                    if (saved.household == null) {
                        // Without a household the engine is not ticked at all; the loop only keeps
                        // a valid pairing code open.
                        if (now > codeUntil) freshCode()
                    } else {
                        engine.tick(ZonedDateTime.now())
                        // All three timers start at zero, so the first pass runs the climate pass,
                        // sync and checks at once. With 15-second sleeps, later climate passes
                        // come about every 60 s, syncs every 135 s and checks every 315 s.
                        if (now - lastClimate > 55_000) { lastClimate = now; runBlocking { engine.climatePass() } }
                        if (now - lastSync > 120_000) { lastSync = now; syncNow() }
                        if (now - lastCheck > 300_000) {
                            lastCheck = now
                            runBlocking { engine.checkAll() }; changed()
                        }
                    }
                }
                // The sleep sits outside runCatching, so even a failing pass waits 15 s; after
                // stop() the loop may take up to one sleep to exit.
                Thread.sleep(15_000)
            }
        }
    }

    /**
     * running is cleared before tendOutside so that call closes the outside door; the loop thread
     * ends at its next check.
     */
    fun stop() { running = false; ear.stop(); tendOutside(); node.stop() }

    /** A one-line account of where things stand. */
    fun headline(): String {
        if (saved.household == null) return "Waiting to be added to an aquarium"
        val content = saved.snapshot?.content ?: return "Joined. Waiting for a phone to send the setup."
        val on = content.schedules.count { it.enabled }
        if (on == 0) return "Joined. No schedules are set yet."
        val (s, at) = engine.next() ?: return "Joined."
        // A run later than today gets a short weekday before the clock time, while today's run
        // shows the time alone.
        val day = if (at.toLocalDate() == ZonedDateTime.now().toLocalDate()) ""
        else at.format(DateTimeFormatter.ofPattern("EEE "))
        return "Running $on schedule${if (on == 1) "" else "s"}. " +
            "Next: ${engine.label(s)} at $day${at.format(Engine.CLOCK)}"
    }
}
