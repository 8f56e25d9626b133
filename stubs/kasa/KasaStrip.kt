/*
 * Stand-in for a TP-Link Kasa power strip (a device this machine lacks) on 127.0.0.1:9999: the
 * length-prefixed, XOR-autokeyed JSON protocol (seed 0xAB), get_sysinfo with one child per outlet,
 * and set_relay_state for the children named in context.child_ids. It keeps each outlet's state
 * and prints every switch.
 *
 *   java -cp target/tankside-bridge-1.0.jar stubs.kasa.KasaStripKt [PORT] [OUTLETS]
 */
package stubs.kasa

import java.io.DataInputStream
import java.io.DataOutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.util.concurrent.ConcurrentHashMap
import kotlin.concurrent.thread
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.intOrNull

class KasaStrip(port: Int = 9999, outlets: Int = 3, val deviceId: String = "8006KASA0001") {
    val state = ConcurrentHashMap((0 until outlets).associate { "%s%02d".format(deviceId, it) to false })
    private val server = ServerSocket().apply {
        reuseAddress = true
        bind(InetSocketAddress(InetAddress.getByName("127.0.0.1"), port))
    }

    init {
        thread(isDaemon = true, name = "kasa-strip") {
            while (!server.isClosed) {
                val s = runCatching { server.accept() }.getOrNull() ?: break
                thread(isDaemon = true) {
                    s.use {
                        runCatching {
                            val input = DataInputStream(it.getInputStream())
                            val request = ByteArray(input.readInt()).also(input::readFully)
                            val reply = xor(answer(String(unxor(request))).toByteArray())
                            DataOutputStream(it.getOutputStream()).apply { writeInt(reply.size); write(reply); flush() }
                        }
                    }
                }
            }
        }
    }

    fun stop() = server.close()

    private fun xor(plain: ByteArray): ByteArray {
        var key = 0xAB
        return ByteArray(plain.size) { i -> (key xor (plain[i].toInt() and 0xFF)).also { key = it }.toByte() }
    }

    private fun unxor(cipher: ByteArray): ByteArray {
        var key = 0xAB
        return ByteArray(cipher.size) { i -> (key xor (cipher[i].toInt() and 0xFF)).toByte().also { key = cipher[i].toInt() and 0xFF } }
    }

    fun answer(text: String): String {
        val ask = Json.parseToJsonElement(text) as JsonObject
        val system = ask["system"] as? JsonObject ?: return """{"system":{"err_code":-1}}"""
        if ("get_sysinfo" in system) {
            val children = state.entries.sortedBy { it.key }.joinToString(",") { (id, on) ->
                """{"id":"$id","state":${if (on) 1 else 0},"alias":"Outlet ${id.takeLast(2).toInt() + 1}"}"""
            }
            // A real Kasa strip's get_sysinfo also carries model, software version, MAC and more;
            // this stub sends only deviceId, alias, children and err_code, with each outlet's
            // alias numbered from its child id.
            return """{"system":{"get_sysinfo":{"deviceId":"$deviceId","alias":"Strip","children":[$children],"err_code":0}}}"""
        }
        val set = system["set_relay_state"] as? JsonObject ?: return """{"system":{"err_code":-2}}"""
        val on = (set["state"] as? JsonPrimitive)?.intOrNull == 1
        val ids = ((ask["context"] as? JsonObject)?.get("child_ids") as? JsonArray)
            ?.mapNotNull { (it as? JsonPrimitive)?.content } ?: state.keys.toList()
        if (ids.any { !state.containsKey(it) }) return """{"system":{"set_relay_state":{"err_code":-14}}}"""
        ids.forEach { state[it] = on; println("$it ${if (on) "on" else "off"}") }
        return """{"system":{"set_relay_state":{"err_code":0}}}"""
    }
}

fun main(args: Array<String>) {
    KasaStrip(args.getOrNull(0)?.toInt() ?: 9999, args.getOrNull(1)?.toInt() ?: 3)
    println("Kasa strip on 127.0.0.1:${args.getOrNull(0) ?: 9999}")
    Thread.currentThread().join()
}
