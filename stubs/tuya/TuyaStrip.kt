/*
 * Stand-in for a Tuya power strip (a device this machine lacks): listens on 127.0.0.1 (port 6668 by
 * default), speaks the LAN protocol 3.1, 3.3, 3.4 (session key) or 3.5 (6699/GCM) with the devId
 * and local key it is given, keeps real boolean dps and answers status and control. The framing and
 * ciphers are the project's TuyaCodec and TuyaCrypto; the device side of each exchange is its own.
 *
 *   java -cp target/tankside-bridge-1.0.jar stubs.tuya.TuyaStripKt DEVID LOCALKEY VERSION [PORT] [OUTLETS] [announce]
 *
 * With "announce" last it also sends one discovery broadcast to 127.0.0.1:6667.
 */
package stubs.tuya

import com.home.smartstrip.protocol.ProtocolVersion
import com.home.smartstrip.protocol.TuyaCodec
import com.home.smartstrip.protocol.TuyaCrypto
import java.io.DataInputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap
import kotlin.concurrent.thread
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject

class TuyaStrip(val devId: String, localKey: String, private val version: ProtocolVersion, port: Int = 6668, outlets: Int = 4) {
    private val realKey = localKey.toByteArray(Charsets.ISO_8859_1)
    /** Outlets 1..n as booleans, each with its countdown (seconds) at dp 8 + n, as the strips have. */
    val dps = ConcurrentHashMap<String, JsonPrimitive>(
        (1..outlets).associate { "$it" to JsonPrimitive(false) } + (1..outlets).associate { "${8 + it}" to JsonPrimitive(0) })
    private val server = ServerSocket().apply {
        reuseAddress = true
        // A strip restarted on the same port waits for the old one's sockets to go.
        val at = java.net.InetSocketAddress(InetAddress.getByName("127.0.0.1"), port)
        for (i in 1..30) if (runCatching { bind(at) }.isSuccess) break else Thread.sleep(100)
        if (!isBound) bind(at)
    }

    init {
        thread(isDaemon = true, name = "tuya-strip") {
            while (!server.isClosed) {
                val s = runCatching { server.accept() }.getOrNull() ?: break
                open.add(s)
                thread(isDaemon = true) { s.use { runCatching { serve(it) } }; open.remove(s) }
            }
        }
    }

    private val open = ConcurrentHashMap.newKeySet<Socket>()

    /** One announcement as the strips broadcast it (6699/GCM on 3.5, ECB under the discovery key before), sent to 127.0.0.1. */
    fun announce() {
        val body = JsonObject(mapOf("gwId" to JsonPrimitive(devId), "ip" to JsonPrimitive("127.0.0.1"),
            "version" to JsonPrimitive(version.text))).toString().toByteArray()
        val packet = if (version.uses6699Frame) TuyaCodec.pack6699(0, 0x13, ByteArray(4) + body, TuyaCrypto.UDP_DISCOVERY_KEY)
            else TuyaCodec.pack55aa(0, 0x13, ByteArray(4) + TuyaCrypto.ecbEncrypt(TuyaCrypto.UDP_DISCOVERY_KEY, body))
        java.net.DatagramSocket().use { it.send(java.net.DatagramPacket(packet, packet.size, InetAddress.getByName("127.0.0.1"), 6667)) }
    }

    fun stop() {
        server.close()
        open.forEach { runCatching { it.close() } }
    }

    private fun serve(s: Socket) {
        val input = DataInputStream(s.getInputStream())
        val out = s.getOutputStream()
        var key = realKey
        var clientNonce = ByteArray(0)
        val deviceNonce = ByteArray(16).also(SecureRandom()::nextBytes)
        var seq = 100L
        while (true) {
            val header = ByteArray(if (version.uses6699Frame) 18 else 16).also(input::readFully)
            val h = TuyaCodec.parseHeader(header)
            val frame = header + ByteArray(h.totalLength - h.headerLength).also(input::readFully)
            val f = TuyaCodec.unpack(frame, if (version.usesSessionKey) key else null, h)
            if (!f.crcGood) continue
            var p = f.payload
            if (version == ProtocolVersion.V3_4) p = TuyaCrypto.ecbDecrypt(key, p)
            if (version >= ProtocolVersion.V3_2 && p.size >= 15 && String(p, 0, 3) == version.text) p = p.copyOfRange(15, p.size)
            fun reply(cmd: Int, body: ByteArray) {
                val framed = when {
                    body.isEmpty() && !version.uses6699Frame -> TuyaCodec.pack55aa(seq++, cmd, ByteArray(4), key.takeIf { version.usesSessionKey })
                    version.uses6699Frame -> TuyaCodec.pack6699(seq++, cmd, ByteArray(4) + body, key)
                    version == ProtocolVersion.V3_4 -> TuyaCodec.pack55aa(seq++, cmd, ByteArray(4) + TuyaCrypto.ecbEncrypt(key, body), key)
                    version == ProtocolVersion.V3_3 -> TuyaCodec.pack55aa(seq++, cmd, ByteArray(4) + TuyaCrypto.ecbEncrypt(realKey, body))
                    else -> TuyaCodec.pack55aa(seq++, cmd, ByteArray(4) + body)
                }
                out.write(framed); out.flush()
            }
            when (f.cmd) {
                3 -> { clientNonce = p.copyOf(16); reply(4, deviceNonce + TuyaCrypto.hmacSha256(realKey, clientNonce)) }
                5 -> {
                    if (!p.copyOf(32).contentEquals(TuyaCrypto.hmacSha256(realKey, deviceNonce))) return
                    key = TuyaCrypto.deriveSessionKey(version, realKey, clientNonce, deviceNonce)
                }
                10, 16 -> reply(f.cmd, status())
                7, 13 -> {
                    if (version <= ProtocolVersion.V3_3) p = plain31(p)
                    val asked = Json.parseToJsonElement(String(p)).jsonObject
                    val set = (asked["dps"] ?: (asked["data"] as? JsonObject)?.get("dps")) as? JsonObject ?: return
                    set.forEach { (dp, v) -> if (v is JsonPrimitive && dps.containsKey(dp)) { dps[dp] = v; println("dp $dp $v") } }
                    reply(f.cmd, ByteArray(0))
                }
                9 -> reply(9, ByteArray(0))
            }
        }
    }

    /** 3.3 control bodies are ECB under the local key; 3.1 ones are "3.1" + 16 digest characters + Base64. */
    private fun plain31(p: ByteArray): ByteArray = when (version) {
        ProtocolVersion.V3_1 -> if (String(p, 0, 3) == "3.1")
            TuyaCrypto.ecbDecrypt(realKey, java.util.Base64.getDecoder().decode(p.copyOfRange(19, p.size))) else p
        else -> TuyaCrypto.ecbDecrypt(realKey, p)
    }

    private fun status(): ByteArray =
        JsonObject(mapOf("devId" to JsonPrimitive(devId), "dps" to JsonObject(dps)))
            .toString().toByteArray()
}

fun main(args: Array<String>) {
    if (args.size < 3) { System.err.println("DEVID LOCALKEY VERSION [PORT] [OUTLETS]"); return }
    val strip = TuyaStrip(args[0], args[1], ProtocolVersion.fromText(args[2]), args.getOrNull(3)?.toInt() ?: 6668, args.getOrNull(4)?.toInt() ?: 4)
    if (args.last() == "announce") strip.announce()
    println("Tuya strip ${args[0]} (${args[2]}) on 127.0.0.1:${args.getOrNull(3) ?: 6668}")
    Thread.currentThread().join()
}
