/*
 * Lets a device both host and dial encrypted one-frame exchanges with other devices on the local
 * network. On the hosting side, start binds a TCP port and runs an accept loop that hands each
 * connection to serve. serve reads one frame, dispatches on its first byte ('H', 'A', 'P' or 'S')
 * to an answer method and writes one reply frame; a UDP loop answers broadcast asks with a Hello.
 * On the dialling side, call sends one frame and reads one back; discover and pairWithCode find
 * peers through shout, knock and sweep, and sync, notes and pair build frames with the same
 * letters. The volatile fields server, udp, port and pairing are shared between callers and the
 * worker threads; openPairing sets pairing and answerPair consumes it.
 */
package com.home.smartstrip.share

import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlin.math.abs
import kotlinx.serialization.encodeToString

/**
 * The network side of sharing. A node can work two ways at once:
 *
 *  - act as a host: accept encrypted sessions over a plain TCP port, and answer UDP
 *    "who else is here?" asks with a [Hello];
 *  - act as a guest: ask for hosts, then sync, pair or fetch notes with them.
 */
class ShareNode(
    private val host: NodeHost,
    val id: String,
    val name: String,
    @Volatile var kind: String,
) {

    /**
     * One open pairing window: key is derived from the code, give says this side hands the
     * household over, until is an epoch-millisecond deadline, and fails counts bad attempts, which
     * answerPair increments until it clears the window at five.
     */
    private class Pairing(
        val code: String,
        val key: ByteArray,
        val give: Boolean,
        val until: Long,
        var fails: Int = 0,
    )

    /** Listening socket for incoming sessions. */
    @Volatile
    private var server: ServerSocket? = null
    /** Socket of the loop answering the UDP ask. */
    @Volatile
    private var udp: DatagramSocket? = null
    /**
     * The TCP port actually bound by start, which may be up to four above the preferred one; it is
     * advertised in every Hello so peers dial it, and stays 0 until start succeeds.
     */
    @Volatile
    var port: Int = 0
        private set
    @Volatile
    private var pairing: Pairing? = null
    /**
     * Runs the accept loop, the UDP loop and one task per connection on daemon threads; stop never
     * shuts it down, so closing the sockets is what ends the loops.
     */
    private val workers = Executors.newCachedThreadPool { Thread(it, "tank-share").apply { isDaemon = true } }

    /** How to list addresses on this subnet; replaceable. */
    var sweepAddresses: () -> List<String> = {
        Wire.localPrefix()?.let { p -> (1..254).map { "$p$it" } } ?: emptyList()
    }

    /** Port knocked on when probing addresses directly. */
    var knockPort: Int = 48320

    /**
     * An expired window stays in pairing until it is replaced or cleared, but reads as closed here
     * once its deadline passes.
     */
    val pairingOpen: Boolean get() = pairing?.let { System.currentTimeMillis() < it.until } ?: false

    /**
     * Built fresh on every call, so kind, port and pairingOpen are current in each answer.
     */
    private fun hello() = Hello(id, name, kind, port, pairingOpen)

    // ---------- hosting ----------

    @Synchronized
    fun start(preferredPort: Int = 48320, announce: Boolean = true) {
        // A second start is a no-op while a server is bound; after stop clears server, start can
        // bind again.
        if (server != null) return
        // Try the preferred port first, then walk up to four ports above it.
        val s = (0..4).firstNotNullOfOrNull { i ->
            runCatching { ServerSocket().apply { reuseAddress = true; bind(InetSocketAddress(preferredPort + i)) } }.getOrNull()
        } ?: throw IOException("No free port for sharing")
        // If 48320 is taken and 48321 is free, port becomes 48321; guests reach it through the
        // Hello or through knock's alsoNext probe of the next port.
        server = s
        port = s.localPort
        // accept throws once stop closes the socket, which ends this loop; each client is served
        // on its own worker, closed by use, and its errors are swallowed so one bad client can't
        // end the loop.
        workers.execute {
            while (!s.isClosed) {
                val c = try { s.accept() } catch (e: IOException) { return@execute }
                workers.execute { c.use { runCatching { serve(it) } } }
            }
        }
        // announce=false: still accepts a direct connection but stays off the UDP ask, so it
        // won't bind the UDP port.
        if (!announce) return
        // The UDP port is fixed at 48320 whatever TCP port was bound; if binding fails, udp stays
        // null and the node answers no asks but still serves TCP.
        val u = runCatching {
            DatagramSocket(null).apply { reuseAddress = true; broadcast = true; bind(InetSocketAddress(48320)) }
        }.getOrNull()
        udp = u
        if (u != null) workers.execute {
            // Datagrams longer than 256 bytes are cut to the buffer size by receive.
            val buf = ByteArray(256)
            while (!u.isClosed) {
                val p = DatagramPacket(buf, buf.size)
                try { u.receive(p) } catch (e: IOException) { return@execute }
                val msg = String(p.data, 0, p.length)
                if (Wire.isAsk(msg)) {
                    // The reply goes back to the sender's own address and port, which is the
                    // short-lived socket shout listens on.
                    val reply = Wire.here(hello())
                    runCatching { u.send(DatagramPacket(reply, reply.size, p.address, p.port)) }
                }
            }
        }
    }

    /** Stops everything, including the UDP answer, and closes any open pairing. */
    @Synchronized
    fun stop() {
        // Closing makes the blocked accept and receive throw, ending both loops; errors from close
        // are ignored.
        runCatching { server?.close() }
        server = null
        runCatching { udp?.close() }
        udp = null
        pairing = null
    }

    /** Opens the pairing window and returns its code. */
    fun openPairing(give: Boolean, minutes: Int = 10): String {
        val code = Wire.newCode()
        // Replaces any earlier window and starts fails at zero; the Long literal keeps the
        // deadline from overflowing, e.g. the default 10 minutes adds 600_000 ms.
        pairing = Pairing(code, Wire.codeKey(code), give, System.currentTimeMillis() + minutes * 60_000L)
        return code
    }

    fun closePairing() { pairing = null }

    // ---------- serving ----------

    private fun serve(socket: Socket) {
        // A client that stalls for 10 seconds makes a read throw, and the accept loop's
        // runCatching drops it.
        socket.soTimeout = 10_000
        val input = DataInputStream(socket.getInputStream().buffered())
        val out = DataOutputStream(socket.getOutputStream().buffered())
        // Exactly one request frame per connection: the first byte names the kind and the rest is
        // the body.
        val frame = Wire.readFrame(input)
        val kind = frame[0].toInt().toChar()
        val body = frame.copyOfRange(1, frame.size)

        // Only the 'H' reply is plain JSON; 'A', 'P' and 'S' replies are sealed, and an unknown
        // kind gets a bare 'X'.
        val reply: ByteArray = when (kind) {
            'H' -> byteArrayOf('H'.code.toByte()) + Wire.json.encodeToString(hello()).toByteArray()
            'A' -> answerNotes(body)
            'P' -> answerPair(body)
            'S' -> answerSync(body, socket.inetAddress.hostAddress ?: "")
            else -> byteArrayOf('X'.code.toByte())
        }
        Wire.writeFrame(out, reply)
    }

    private fun answerSync(body: ByteArray, fromAddress: String): ByteArray {
        // Sync and notes refuse with 'N', while pairing refuses with 'X'.
        val nope = byteArrayOf('N'.code.toByte())
        val h = host.household() ?: return nope
        // Only a household we actually hold a key for is spoken to at all.
        if (body.size < 8 || !body.copyOf(8).contentEquals(Wire.tag(h.id))) return nope
        val key = Wire.keyBytes(h)
        // A null from open, meaning the payload didn't open under this household's key, is refused
        // like a wrong tag.
        val plain = Wire.open(key, body.copyOfRange(8, body.size)) ?: return nope

        val msg = Wire.json.decodeFromString<SyncMsg>(String(plain))
        // A removed device is not recorded, its snapshot is not merged, and it only gets
        // the removed form of ours back.
        val scrubbed = host.isRemoved(msg.from)

        if (!scrubbed) host.seen(Member(msg.from, msg.name, msg.kind, fromAddress, System.currentTimeMillis()))
        // merge is still called for a removed sender, with null, and its result is what goes back
        // in the reply.
        val applied = host.merge(if (scrubbed) null else msg.snapshot)
        val ours = if (scrubbed) applied?.forRemoved() else applied
        // The reply is sealed under the same household key and carries this node's id, name and
        // kind.
        val reply = Wire.seal(key, Wire.json.encodeToString(SyncMsg(id, name, kind, ours)).toByteArray())
        return byteArrayOf('S'.code.toByte()) + reply
    }

    /** Answers a notes request from a device holding the household key. */
    private fun answerNotes(body: ByteArray): ByteArray {
        val nope = byteArrayOf('N'.code.toByte())
        val h = host.household() ?: return nope
        if (body.size < 8 || !body.copyOf(8).contentEquals(Wire.tag(h.id))) return nope
        val key = Wire.keyBytes(h)
        // A payload that fails to open and one that opens but isn't a valid NotesAsk are both
        // refused.
        val ask = Wire.open(key, body.copyOfRange(8, body.size))
            ?.let { runCatching { Wire.json.decodeFromString<NotesAsk>(String(it)) }.getOrNull() }
            ?: return nope
        // A removed device gets no answer.
        if (host.isRemoved(ask.from)) return nope
        // Requests older or newer than two minutes are refused.
        if (abs(System.currentTimeMillis() - ask.at) > Outside.FRESH_MS) return nope
        // The reply echoes ask.id as re, which notes on the asking side checks before trusting the
        // list.
        val reply = Wire.seal(key, Wire.json.encodeToString(NotesReply(ask.id, host.notes())).toByteArray())
        return byteArrayOf('A'.code.toByte()) + reply
    }

    // One ask at a time, so every wrong try is counted and only one device takes the code.
    @Synchronized
    private fun answerPair(body: ByteArray): ByteArray {
        val nope = byteArrayOf('X'.code.toByte())
        // An expired window is treated the same as no window.
        val p = pairing?.takeIf { System.currentTimeMillis() < it.until } ?: return nope
        // Unlike sync and notes, the whole body is sealed under the code's key, with no household
        // tag in front.
        val plain = Wire.open(p.key, body)
        if (plain == null) {
            // A wrong code shouldn't be free to brute-force: a handful of tries, then it dies.
            p.fails += 1
            // Four wrong tries followed by the right code still pair; a fifth wrong try clears the
            // window so the code is dead.
            if (p.fails >= 5) pairing = null
            return nope
        }
        val msg = Wire.json.decodeFromString<PairMsg>(String(plain))
        // As the giver, the peer must ask to "take"; as the receiver, the peer must offer to
        // "give" a household.
        val reply = if (p.give) {
            // We hold the household; they want in. Refuse if the host has no room for them.
            val h = host.household()
            if (msg.want != "take" || h == null) return nope
            // The full reply returns before the window is cleared, so the code stays usable.
            if (!host.roomFor(msg.from)) {
                return byteArrayOf('P'.code.toByte()) +
                    Wire.seal(p.key, Wire.json.encodeToString(PairReply(ok = false, name = name, full = true)).toByteArray())
            }
            host.welcomed(msg.from)
            PairReply(ok = true, name = name, household = h)
        } else {
            // We are receiving; they hand a household over.
            val h = msg.household
            if (msg.want != "give" || h == null) return nope
            host.joined(h)
            PairReply(ok = true, name = name)
        }
        pairing = null // a code joins exactly one device
        // The reply is sealed under the code key, so only the device that knew the code can read
        // the household inside.
        return byteArrayOf('P'.code.toByte()) + Wire.seal(p.key, Wire.json.encodeToString(reply).toByteArray())
    }

    // ---------- dialling ----------

    /** Sends one framed message to (address, port) and returns whatever frame came back, or null. */
    private fun call(address: String, port: Int, frame: ByteArray, timeoutMs: Int = 6_000): ByteArray? = try {
        // The connect wait is capped at 2.5 s while reads get the full timeout, e.g. the default
        // 6000 gives 2500 ms to connect and 6000 ms to read, and hello's 1500 gives 1500 for both.
        Socket().use { s ->
            s.connect(InetSocketAddress(address, port), minOf(timeoutMs, 2_500))
            s.soTimeout = timeoutMs
            Wire.writeFrame(DataOutputStream(s.getOutputStream().buffered()), frame)
            Wire.readFrame(DataInputStream(s.getInputStream().buffered()))
        }
    } catch (e: Exception) { null }

    /** Asks a host for its [Hello]; null for no answer or for this node itself. */
    fun hello(address: String, port: Int = 48320, timeoutMs: Int = 1_500): Peer? {
        val frame = call(address, port, byteArrayOf('H'.code.toByte()), timeoutMs) ?: return null
        // An empty frame or a refusal such as 'X' counts as no answer.
        if (frame.isEmpty() || frame[0].toInt().toChar() != 'H') return null
        val h = runCatching { Wire.json.decodeFromString<Hello>(String(frame, 1, frame.size - 1)) }.getOrNull() ?: return null
        // Dropping our own id keeps discovery from listing this node when it reaches itself.
        return Peer(address, h).takeIf { it.hello.id != id }
    }

    // ---------- discovery ----------

    /**
     * Broadcasts "who's here?" and collects who answers within [waitMs], keyed by node id.
     */
    private fun shout(waitMs: Int, into: MutableMap<String, Peer>) {
        // A socket that can't be created leaves into unchanged, since the whole block is wrapped
        // in runCatching.
        runCatching {
            DatagramSocket().use { s ->
                s.broadcast = true
                val ask = Wire.ask()
                for (a in Wire.broadcastAddresses()) {
                    runCatching { s.send(DatagramPacket(ask, ask.size, a, 48320)) }
                }
                val until = System.currentTimeMillis() + waitMs
                val buf = ByteArray(1024)
                while (true) {
                    // The receive timeout is recomputed each pass, so the total stays near waitMs:
                    // with 1200 and a reply at 400 ms, the next wait is 800; a timeout throws an
                    // IOException and ends collection.
                    val left = (until - System.currentTimeMillis()).toInt()
                    if (left <= 0) break
                    s.soTimeout = left
                    val p = DatagramPacket(buf, buf.size)
                    try { s.receive(p) } catch (e: IOException) { break }
                    val h = Wire.parseHere(String(p.data, 0, p.length)) ?: continue
                    // Repeat replies overwrite by id; the address comes from the datagram's
                    // source, not from the Hello.
                    if (h.id != id) into[h.id] = Peer(p.address.hostAddress ?: "", h)
                }
            }
        }
    }

    /**
     * Checks every address from [sweepAddresses] not in [skip] for a host on the knock port,
     * or on the port above it when [nextPort] is set.
     */
    @Throws(InterruptedException::class)
    private fun sweep(skip: Set<String>, into: MutableMap<String, Peer>, nextPort: Boolean = false) {
        // Probes use 500 ms per address; 254 addresses across 32 threads is about eight rounds.
        knock(sweepAddresses().filter { it !in skip }, into, 500, if (nextPort) knockPort + 1 else knockPort, alsoNext = false)
    }

    /**
     * Finds peers, cheapest path first: the broadcast ask, then the known addresses that
     * didn't answer it, then, if [sweep] is set and nothing was found, a sweep of the subnet.
     */
    @Throws(InterruptedException::class)
    fun discover(waitMs: Int = 1200, known: List<String> = emptyList(), sweep: Boolean = false): List<Peer> {
        // Concurrent because knock's threads write into it at the same time.
        val found = ConcurrentHashMap<String, Peer>()
        shout(waitMs, found)
        // Addresses already answering the broadcast are skipped; each remaining known address is
        // tried on knockPort and knockPort + 1.
        knock(known.filter { it !in found.values.map { p -> p.address }.toSet() }, found, 1_500, knockPort, alsoNext = true)
        // The subnet sweep runs only when both cheaper paths found nobody.
        if (sweep && found.isEmpty()) sweep(emptySet(), found)
        return found.values.toList()
    }

    private fun knock(addresses: List<String>, into: MutableMap<String, Peer>, timeout: Int, port: Int, alsoNext: Boolean) {
        if (addresses.isEmpty()) return
        // The pool has at most 32 threads and at least one, guaranteed by the empty check above.
        val pool = Executors.newFixedThreadPool(minOf(32, addresses.size)) {
            Thread(it, "tank-knock").apply { isDaemon = true }
        }
        for (a in addresses) pool.execute {
            hello(a, port, timeout)?.let { p -> into[p.hello.id] = p }
            if (alsoNext) hello(a, port + 1, timeout)?.let { p -> into[p.hello.id] = p }
        }
        pool.shutdown()
        // Returns once every probe has finished or 30 seconds have passed, whichever comes first.
        pool.awaitTermination(30, TimeUnit.SECONDS)
    }

    // ---------- syncing ----------

    /**
     * One sync round with a peer: push our snapshot and return theirs, or null if they didn't
     * answer properly or either side is removed.
     */
    fun sync(peer: Peer, household: Household, mine: Snapshot?): Snapshot? {
        val key = Wire.keyBytes(household)
        // If we removed the peer, it gets only the removed form of our snapshot, and its answer is
        // discarded.
        val scrubbed = host.isRemoved(peer.hello.id)
        val reqBody = Wire.seal(
            key,
            Wire.json.encodeToString(SyncMsg(id, name, kind, if (scrubbed) mine?.forRemoved() else mine)).toByteArray(),
        )
        // The frame layout is 'S', tag, then sealed payload, matching what answerSync parses.
        val frame = byteArrayOf('S'.code.toByte()) + Wire.tag(household.id) + reqBody
        val reply = call(peer.address, peer.hello.port, frame) ?: return null
        if (reply.isEmpty() || reply[0].toInt().toChar() != 'S') return null

        val plain = Wire.open(key, reply.copyOfRange(1, reply.size)) ?: return null
        val them = Wire.json.decodeFromString<SyncMsg>(String(plain))
        // Returns null whenever either side is removed, and only then skips recording the peer as
        // seen.
        if (scrubbed || host.isRemoved(them.from)) return null
        host.seen(Member(them.from, them.name, them.kind, peer.address, System.currentTimeMillis()))
        return them.snapshot
    }

    // ---------- notes ----------

    /** Asks the host at [address] for its notes; null if it didn't answer properly. */
    fun notes(address: String, household: Household, port: Int = 48320): List<Outside.Note>? {
        // The hello first learns the peer's real port and id, and rejects a call that reaches this
        // node itself.
        val peer = hello(address, port) ?: return null
        if (host.isRemoved(peer.hello.id)) return null
        val key = Wire.keyBytes(household)
        // at must be within two minutes of the host's clock, and the new id must come back as re.
        val mine = NotesAsk(id, System.currentTimeMillis(), Wire.newId())
        val frame = byteArrayOf('A'.code.toByte()) + Wire.tag(household.id) +
            Wire.seal(key, Wire.json.encodeToString(mine).toByteArray())
        val reply = call(peer.address, peer.hello.port, frame) ?: return null
        if (reply.isEmpty() || reply[0].toInt().toChar() != 'A') return null
        val answer = Wire.open(key, reply.copyOfRange(1, reply.size))
            ?.let { runCatching { Wire.json.decodeFromString<NotesReply>(String(it)) }.getOrNull() }
            ?: return null
        // The answer must belong to this request.
        return answer.notes.takeIf { answer.re == mine.id }
    }

    // ---------- pairing ----------

    /**
     * Pairs with the device showing `code`; it authenticates by the code alone.
     * [give] is the household we hold, or null when we are the one receiving it.
     */
    fun pair(peer: Peer, code: String, give: Household?): PairReply? {
        val key = Wire.codeKey(code)
        // A null give means we ask to "take", matching the check answerPair makes when its window
        // gives.
        val msg = PairMsg(if (give == null) "take" else "give", id, name, give)
        val reqBody = Wire.seal(key, Wire.json.encodeToString(msg).toByteArray())
        val frame = byteArrayOf('P'.code.toByte()) + reqBody
        val reply = call(peer.address, peer.hello.port, frame) ?: return null
        if (reply.isEmpty() || reply[0].toInt().toChar() != 'P') return null
        val plain = Wire.open(key, reply.copyOfRange(1, reply.size)) ?: return null
        // A host without room answers ok = false with full = true, which is still returned as a
        // reply.
        return runCatching { Wire.json.decodeFromString<PairReply>(String(plain)) }.getOrNull()
    }

    /**
     * Finds the device holding `code` and pairs with it.
     */
    @Throws(InterruptedException::class)
    fun pairWithCode(code: String, give: Household?, known: List<String> = emptyList()): Pair<Peer, PairReply>? {
        val found = ConcurrentHashMap<String, Peer>()
        // Step 1: the broadcast ask plus the known addresses on both ports.
        shout(1500, found)
        knock(known.filter { a -> found.values.none { it.address == a } }, found, 1500, knockPort, alsoNext = true)
        tryCode(found.values, code, give)?.let { return it }
        // Step 2: the neighbours, across the whole /24.
        val more = ConcurrentHashMap<String, Peer>()
        // Addresses found in step 1 are skipped, and peers already tried are filtered again by id
        // below.
        sweep(found.values.map { it.address }.toSet(), more)
        tryCode(more.values.filter { it.hello.id !in found.keys }, code, give)?.let { return it }
        // Step 3: the port above the knock port, across the whole /24.
        val alt = ConcurrentHashMap<String, Peer>()
        // Every address is swept on knockPort + 1, and peers seen in earlier steps are filtered
        // out.
        sweep(emptySet(), alt, nextPort = true)
        return tryCode(alt.values.filter { it.hello.id !in found.keys && it.hello.id !in more.keys }, code, give)
    }

    private fun tryCode(peers: Collection<Peer>, code: String, give: Household?): Pair<Peer, PairReply>? {
        // Peers with an open pairing window are tried first.
        for (p in peers.sortedByDescending { it.hello.pairing }) {
            val reply = pair(p, code, give) ?: continue
            // A wrong code yields an 'X' refusal and a null from pair, so the loop moves on; a
            // full answer ends the search so the caller can report it.
            if (reply.ok || reply.full) return p to reply
        }
        return null
    }
}
