/*
 * Stand-in for a TP-Link Tapo strip or plug (a device this machine lacks) on 127.0.0.1: the KLAP
 * handshake (/app/handshake1 and /app/handshake2, checked against the account's user and password)
 * and AES-CBC, signed requests on /app/request?seq=N, with get_child_device_list, get_device_info,
 * set_device_info and control_child. It keeps each socket's state and prints every switch. With 0
 * children it is a single socket. With v1 it signs in by the older handshake: md5 account hash,
 * proofs over one seed.
 *
 *   java -cp target/tankside-bridge-1.0.jar stubs.tapo.TapoPlugKt PORT USER PASS [CHILDREN] [v1]
 */
package stubs.tapo

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

/**
 * Acts as the device end of KLAP. handshake1 stores the caller's seed beside a fresh remote seed
 * under a new session cookie. handshake2 marks that session done only if the caller's proof
 * matches. Only done sessions may post to /app/request, where each body's signature is checked,
 * the body is decrypted with keys and an IV derived from both seeds, the account hash and the
 * query's seq, run against the in-memory socket map, and answered signed and encrypted the same
 * way.
 */
class TapoPlug(port: Int, user: String, pass: String, children: Int = 3, private val v1: Boolean = false) {
    val state = ConcurrentHashMap((if (children == 0) listOf("0") else (1..children).map { "8022TAPO%02d".format(it) }).associateWith { false })
    private val auth = if (v1) md5(md5(user.toByteArray()) + md5(pass.toByteArray()))
        else sha256(sha1(user.toByteArray()), sha1(pass.toByteArray()))
    private class Seeds(val local: ByteArray, val remote: ByteArray, var done: Boolean = false)
    private val sessions = ConcurrentHashMap<String, Seeds>()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0)

    init {
        server.createContext("/app/") { ex -> ex.use { runCatching { answer(it) }.onFailure { _ -> reply(ex, 500, ByteArray(0)) } } }
        server.start()
    }

    fun close() = server.stop(0)

    private fun answer(ex: HttpExchange) {
        val body = ex.requestBody.readBytes()
        val id = ex.requestHeaders["Cookie"].orEmpty().flatMap { it.split(';') }.map { it.trim() }
            .firstOrNull { it.startsWith("TP_SESSIONID=") }?.substringAfter('=')
        when (ex.requestURI.path) {
            "/app/handshake1" -> {
                val remote = ByteArray(16).also { SecureRandom().nextBytes(it) }
                val sid = "%032x".format(java.math.BigInteger(1, remote))
                sessions[sid] = Seeds(body, remote)
                ex.responseHeaders.add("Set-Cookie", "TP_SESSIONID=$sid;TIMEOUT=86400")
                reply(ex, 200, remote + if (v1) sha256(body, auth) else sha256(body, remote, auth))
            }
            "/app/handshake2" -> {
                val s = sessions[id] ?: return reply(ex, 403, ByteArray(0))
                s.done = MessageDigest.isEqual(body, if (v1) sha256(s.remote, auth) else sha256(s.remote, s.local, auth))
                reply(ex, if (s.done) 200 else 403, ByteArray(0))
            }
            "/app/request" -> {
                val s = sessions[id]?.takeIf { it.done } ?: return reply(ex, 403, ByteArray(0))
                val seq = ex.requestURI.query.orEmpty().substringAfter("seq=").toInt()
                val k = Keys(s.local, s.remote, auth)
                if (body.size < 32 || !MessageDigest.isEqual(body.copyOf(32), sha256(k.sig, k.seqBytes(seq), body.copyOfRange(32, body.size))))
                    return reply(ex, 400, ByteArray(0))
                val request = String(k.cipher(Cipher.DECRYPT_MODE, seq).doFinal(body, 32, body.size - 32))
                val ct = k.cipher(Cipher.ENCRYPT_MODE, seq).doFinal(run(Json.parseToJsonElement(request).jsonObject).toByteArray())
                reply(ex, 200, sha256(k.sig, k.seqBytes(seq), ct) + ct)
            }
            else -> reply(ex, 404, ByteArray(0))
        }
    }

    private fun run(r: JsonObject): String {
        val params = r["params"] as? JsonObject
        fun socket(id: String) = buildJsonObject {
            put("device_id", id); put("device_on", state[id] == true)
            put("nickname", Base64.getEncoder().encodeToString("Socket ${state.keys.sorted().indexOf(id) + 1}".toByteArray()))
        }
        fun set(id: String, p: JsonObject?): String {
            val on = (p?.get("device_on") as? JsonPrimitive)?.booleanOrNull
            if (!state.containsKey(id) || on == null) return """{"error_code":-1001}"""
            state[id] = on
            println("socket $id ${if (on) "ON" else "OFF"}")
            return """{"error_code":0}"""
        }
        return when ((r["method"] as? JsonPrimitive)?.content) {
            "get_child_device_list" ->
                if (state.containsKey("0")) """{"error_code":-1002}"""
                else buildJsonObject {
                    put("error_code", 0)
                    put("result", buildJsonObject {
                        put("child_device_list", buildJsonArray { state.keys.sorted().forEach { add(socket(it)) } })
                        put("start_index", 0); put("sum", state.size)
                    })
                }.toString()
            "get_device_info" -> buildJsonObject { put("error_code", 0); put("result", socket(state.keys.sorted().first())) }.toString()
            "set_device_info" -> set("0", params)
            "control_child" -> {
                val inner = params?.get("requestData") as? JsonObject
                val answer = set((params?.get("device_id") as? JsonPrimitive)?.content.orEmpty(), inner?.get("params") as? JsonObject)
                if (answer.contains("\"error_code\":0")) """{"error_code":0,"result":{"responseData":$answer}}""" else answer
            }
            else -> """{"error_code":-1}"""
        }
    }

    private class Keys(local: ByteArray, remote: ByteArray, auth: ByteArray) {
        val key = sha256("lsk".toByteArray(), local, remote, auth).copyOf(16)
        val ivBase = sha256("iv".toByteArray(), local, remote, auth).copyOf(12)
        val sig = sha256("ldk".toByteArray(), local, remote, auth).copyOf(28)
        fun seqBytes(seq: Int): ByteArray = ByteBuffer.allocate(4).putInt(seq).array()
        fun cipher(mode: Int, seq: Int): Cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
            .apply { init(mode, SecretKeySpec(key, "AES"), IvParameterSpec(ivBase + seqBytes(seq))) }
    }

    private fun reply(ex: HttpExchange, code: Int, bytes: ByteArray) {
        ex.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) ex.responseBody.use { it.write(bytes) }
    }
}

private fun sha1(b: ByteArray): ByteArray = MessageDigest.getInstance("SHA-1").digest(b)

private fun md5(b: ByteArray): ByteArray = MessageDigest.getInstance("MD5").digest(b)

private fun sha256(vararg parts: ByteArray): ByteArray =
    MessageDigest.getInstance("SHA-256").apply { parts.forEach { update(it) } }.digest()

fun main(args: Array<String>) {
    TapoPlug(args[0].toInt(), args[1], args[2], args.getOrNull(3)?.toInt() ?: 3, args.getOrNull(4) == "v1")
    println("Tapo stand-in on 127.0.0.1:${args[0]}")
}
