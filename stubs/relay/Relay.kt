/*
 * Stand-in for the relay server (a host this machine lacks), on 127.0.0.1. It does the relay's
 * work as its callers use it, without being able to read what it carries: a sealed ask POSTed to
 * /t/<tank>/x (or /t/<tank>/sealed) is queued for that tank; the home agent's long poll
 * GET /a/<tank>/next takes it as {rid, body} (204 after 25 s with none); the agent's
 * POST /a/<tank>/reply/<rid> {status, body} goes back to the waiting asker.
 *
 * With a key store it speaks HTTPS, as https://relay.example does: stubs/hosts maps that name to
 * 127.0.0.2, so the relay for a run is `RelayKt 443 127.0.0.2 stubs/stand-in.p12`.
 *
 *   java -cp target/tankside-bridge-1.0.jar stubs.relay.RelayKt PORT [ADDRESS] [KEYSTORE]
 */
package stubs.relay

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import java.net.InetSocketAddress
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.SynchronousQueue
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject

class Relay(port: Int = 0, address: String = "127.0.0.1", keyStore: File? = null) {
    private class Waiting(val rid: String, val body: ByteArray, val answer: SynchronousQueue<Pair<Int, ByteArray>> = SynchronousQueue())

    private val queues = ConcurrentHashMap<String, LinkedBlockingQueue<Waiting>>()
    private val pending = ConcurrentHashMap<String, Waiting>()
    /** How many long polls each tank's agent has made. */
    val polls = ConcurrentHashMap<String, Int>()
    private val server = (if (keyStore == null) HttpServer.create(InetSocketAddress(address, port), 0)
    else HttpsServer.create(InetSocketAddress(address, port), 0).apply {
        httpsConfigurator = standInTls(keyStore)
    }).apply {
        executor = Executors.newCachedThreadPool()
        createContext("/") { ex -> ex.use { runCatching { route(it) } } }
        start()
    }
    val port: Int get() = server.address.port

    fun stop() = server.stop(0)

    private fun queue(tank: String) = queues.getOrPut(tank) { LinkedBlockingQueue() }

    private fun send(ex: HttpExchange, code: Int, body: ByteArray = ByteArray(0)) {
        ex.sendResponseHeaders(code, if (body.isEmpty()) -1 else body.size.toLong())
        if (body.isNotEmpty()) ex.responseBody.write(body)
    }

    private fun route(ex: HttpExchange) {
        val parts = ex.requestURI.path.trim('/').split('/')
        when {
            parts.size == 3 && parts[0] == "t" && ex.requestMethod == "POST" -> {
                val w = Waiting(UUID.randomUUID().toString(), ex.requestBody.readBytes())
                pending[w.rid] = w
                queue(parts[1]).put(w)
                val (status, body) = w.answer.poll(25, TimeUnit.SECONDS) ?: (504 to ByteArray(0))
                pending.remove(w.rid)
                send(ex, status, body)
            }
            parts.size == 3 && parts[0] == "a" && parts[2] == "next" -> {
                if (ex.requestHeaders.getFirst("X-Tank-Key").isNullOrBlank()) return send(ex, 403)
                polls.merge(parts[1], 1, Int::plus)
                val w = queue(parts[1]).poll(25, TimeUnit.SECONDS) ?: return send(ex, 204)
                send(ex, 200, """{"rid":"${w.rid}","body":"${Base64.getEncoder().encodeToString(w.body)}"}""".toByteArray())
            }
            parts.size == 4 && parts[0] == "a" && parts[2] == "reply" -> {
                val reply = Json.parseToJsonElement(String(ex.requestBody.readBytes())).jsonObject
                val status = (reply["status"] as? JsonPrimitive)?.intOrNull ?: 502
                val body = Base64.getDecoder().decode((reply["body"] as? JsonPrimitive)?.contentOrNull ?: "")
                pending[parts[3]]?.answer?.offer(status to body, 5, TimeUnit.SECONDS)
                send(ex, 204)
            }
            else -> send(ex, 404)
        }
    }
}

/** HTTPS for a stand-in with the certificate in [keyStore] (stubs/stand-in.p12), which stubs/trust.p12 trusts. */
fun standInTls(keyStore: File): HttpsConfigurator {
    val ks = KeyStore.getInstance("PKCS12").apply { keyStore.inputStream().use { load(it, "tankside".toCharArray()) } }
    val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(ks, "tankside".toCharArray()) }
    return HttpsConfigurator(SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) })
}

fun main(args: Array<String>) {
    val relay = Relay(args.firstOrNull()?.toInt() ?: 8443, args.getOrElse(1) { "127.0.0.1" }, args.getOrNull(2)?.let(::File))
    println("Relay on ${args.getOrElse(1) { "127.0.0.1" }}:${relay.port}")
    Thread.currentThread().join()
}
