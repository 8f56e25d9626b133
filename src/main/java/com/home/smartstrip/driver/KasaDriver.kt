/*
 * Talks to a smart power strip through a pluggable send function that takes a JSON command string
 * and returns the parsed JSON reply. Listing and switching outlets each make one send and read the
 * reply's system section. The scheduler replaces this app's own firmware rules socket by socket,
 * reads them back to verify, and returns a memo of the sockets it used so the next store can clear
 * sockets that are no longer in use. The companion builds the transports: direct TCP with a
 * length-prefixed reply, and an automatic one that switches to the Klap client after a
 * DriverException and then stays on it.
 */
package com.home.smartstrip.driver

import java.io.DataInputStream
import java.net.InetSocketAddress
import java.net.Socket
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Drives TP-Link Kasa strips.
 *
 * The transport sends a Kasa JSON command and returns the reply. The default local transport is
 * the port-9999 TCP protocol; [KasaDriver] also accepts any other transport (e.g. Klap) so the
 * transport can change without touching the device logic.
 */
open class KasaDriver(private val send: suspend (String) -> JsonObject) : StripDriver {

    /** Default: the local TP-Link (port 9999) TCP protocol. */
    constructor(host: String, port: Int = 9999) : this(localTransport(host, port))

    /**
     * Works with both device generations from one set of credentials: tries the old port-9999
     * protocol and, if that fails with a [DriverException], switches to Klap for this and every
     * later send. A blank user name keeps to the old protocol.
     */
    constructor(host: String, user: String, pass: String) : this(autoTransport(host, user, pass))

    override suspend fun outlets(): List<Outlet> {
        val reply = send("""{"system":{"get_sysinfo":{}}}""")
        // Any reply without an object at system.get_sysinfo is rejected here, before parsing.
        val sysinfo = reply["system"]?.jsonObject?.get("get_sysinfo")?.jsonObject
            ?: throw DriverException("Unexpected reply from Kasa device")
        return KasaCodec.parseOutlets(sysinfo)
    }

    override suspend fun setOutlet(id: String, on: Boolean) {
        val reply = send(KasaCodec.setCommand(id, on))
        // A missing or non-integer err_code counts as 0, so a reply such as
        // {"system":{"set_relay_state":{}}} is taken as success.
        val err = reply["system"]?.jsonObject?.get("set_relay_state")?.jsonObject
            ?.get("err_code")?.jsonPrimitive?.intOrNull ?: 0
        if (err != 0) throw DriverException("Kasa device refused the command (error $err)")
    }

    /**
     * Firmware-stored schedules.
     *
     * We own only the rules this app writes (names beginning "Tank ") and leave any other rule
     * as we found it. Per-socket calls go out one at a time.
     */
    override val scheduler: OnDeviceScheduler = object : OnDeviceScheduler {
        // The memo is the second value returned by the previous store, with socket ids joined by
        // '|'.
        override suspend fun store(rules: List<DeviceRule>, memo: String): Pair<StoreResult, String> {
            val bySocket = rules.groupBy { it.outletId }
            // The check runs before any send, so 17 rules for one socket leave the device
            // untouched.
            if (bySocket.values.any { it.size > KasaSchedule.LIMIT }) {
                throw DriverException("A Kasa socket can hold 16 schedule rules at most")
            }

            // Sockets used last time but not now still get cleared, or their schedules linger.
            val sockets = (memo.split('|').filter { it.isNotBlank() } + bySocket.keys).distinct()
            var stored = 0
            for (socket in sockets) {
                // Socket "0" is addressed with a null child; any other id is passed as the child.
                val child = socket.takeIf { it != KasaCodec.SINGLE }
                // Each matching rule is deleted with its own send.
                for ((id, name) in KasaSchedule.parseRules(send(KasaSchedule.getRules(child)))) {
                    if (name.startsWith(KasaSchedule.TAG)) send(KasaSchedule.deleteRule(child, id))
                }
                for (r in bySocket[socket].orEmpty()) {
                    val add = send(KasaSchedule.addRule(child, r))
                    val err = add["schedule"]?.jsonObject?.get("add_rule")?.jsonObject
                        ?.get("err_code")?.jsonPrimitive?.intOrNull ?: 0
                    if (err != 0) throw DriverException("The Kasa device refused a schedule rule (error $err)")
                }
                // Read back and count our rules to confirm the device kept them all.
                val now = KasaSchedule.parseRules(send(KasaSchedule.getRules(child))).count {
                    it.second.startsWith(KasaSchedule.TAG)
                }
                val want = bySocket[socket].orEmpty().size
                if (now != want) {
                    throw DriverException("The Kasa device kept $now of $want schedule rules")
                }
                stored += now
            }
            // A failed clock read leaves the drift unknown rather than failing the store.
            val clock = runCatching { KasaSchedule.parseTime(send("""{"time":{"get_time":{}}}""")) }.getOrNull()
            // The new memo lists only sockets that have rules now, so a socket cleared this time
            // drops out of the next memo.
            return StoreResult(stored, clockOff(clock)) to bySocket.keys.joinToString("|")
        }
    }

    companion object {
        private val json = Json { ignoreUnknownKeys = true }

        /** Tries the cheap port-9999 protocol first and falls back to Klap only if needed. */
        fun autoTransport(host: String, user: String, pass: String): suspend (String) -> JsonObject {
            val old = localTransport(host, 9999)
            // With a blank user no Klap client is created.
            if (user.isBlank()) return old
            val klap = KlapClient(host, user, pass)
            // Captured by the returned lambda and shared by all its later calls; once set it is
            // never reset.
            var useKlap = false
            return { command ->
                if (useKlap) {
                    json.parseToJsonElement(klap.request(command)).jsonObject
                } else {
                    try {
                        old(command)
                    } catch (e: DriverException) {
                        // Old protocol failed — assume newer firmware that only speaks Klap.
                        val reply = json.parseToJsonElement(klap.request(command)).jsonObject
                        // Set only after Klap returns a parsable reply, so if Klap also throws,
                        // the next send tries port 9999 again.
                        useKlap = true
                        reply
                    }
                }
            }
        }

        fun localTransport(host: String, port: Int): suspend (String) -> JsonObject = { command ->
            withContext(Dispatchers.IO) {
                try {
                    Socket().use { socket ->
                        socket.connect(InetSocketAddress(host, port), 4000)
                        // Connecting and each read both give up after 4000 ms.
                        socket.soTimeout = 4000
                        val out = socket.getOutputStream()
                        out.write(KasaCodec.frame(command))
                        out.flush()
                        val input = DataInputStream(socket.getInputStream())
                        // The reply begins with a 4-byte big-endian length, which is how
                        // DataInputStream.readInt reads it.
                        val length = input.readInt()
                        // Lengths of zero or less, or above 1 MiB, are rejected before the buffer
                        // is allocated.
                        if (length <= 0 || length > 1_048_576) {
                            throw DriverException("Unexpected reply from Kasa device")
                        }
                        val reply = ByteArray(length).also { input.readFully(it) }
                        json.parseToJsonElement(KasaCodec.decrypt(reply)).jsonObject
                    }
                } catch (e: DriverException) {
                    throw e
                } catch (e: Exception) {
                    val reason = e.message ?: e.javaClass.simpleName
                    throw DriverException("Kasa device at $host not responding ($reason)", e)
                }
            }
        }
    }
}
