/*
 * Stand-in for the outside side of a Tankside Pi or tank server (a device this machine lacks). It
 * long-polls the relay for its tank id as the Pi does, opens each sealed call with the key that
 * the address's #fragment carries, makes that call on the Pi's own web server (PI, e.g. the tank
 * server played by stubs/httpdevice.py) and posts back the sealed answer {re, status, body,
 * cookies}. A box that does not open gets a plain 400.
 *
 *   java -cp target/tankside-bridge-1.0.jar stubs.relay.PiAgentKt RELAY TANKID KEY PI
 */
package stubs.relay

import com.home.smartstrip.share.Wire
import java.net.HttpURLConnection
import java.net.URL
import java.util.Base64
import kotlin.concurrent.thread
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

class PiAgent(private val relay: String, private val tank: String, private val key: ByteArray, private val pi: String) {
    @Volatile private var running = true
    private val loop = thread(isDaemon = true, name = "pi-agent") {
        while (running) runCatching { once() }.onFailure { if (running) Thread.sleep(200) }
    }

    fun stop() { running = false }

    private fun http(method: String, url: String, body: ByteArray?, headers: Map<String, String> = emptyMap()): Triple<Int, ByteArray, List<String>> {
        val c = URL(url).openConnection() as HttpURLConnection
        try {
            c.requestMethod = method
            c.readTimeout = 30_000
            headers.forEach { (k, v) -> c.setRequestProperty(k, v) }
            if (body != null) { c.doOutput = true; c.outputStream.use { it.write(body) } }
            val code = c.responseCode
            val bytes = (if (code < 400) c.inputStream else c.errorStream)?.use { it.readBytes() } ?: ByteArray(0)
            return Triple(code, bytes, c.headerFields.entries.filter { it.key.equals("Set-Cookie", true) }.flatMap { it.value })
        } finally {
            c.disconnect()
        }
    }

    private fun once() {
        val (code, next) = http("GET", "$relay/a/$tank/next", null, mapOf("X-Tank-Key" to tank))
        if (code != 200) return
        val job = Wire.json.parseToJsonElement(String(next)).jsonObject
        val rid = (job["rid"] as JsonPrimitive).content
        val box = Base64.getDecoder().decode((job["body"] as JsonPrimitive).content)
        val ask = Wire.open(key, box)?.let { Wire.json.parseToJsonElement(String(it)) as? JsonObject }
        val reply = if (ask == null) buildJsonObject { put("status", 400) } else {
            fun s(k: String) = (ask[k] as? JsonPrimitive)?.contentOrNull
            val cookie = s("c").orEmpty()
            val (status, body, cookies) = http(s("m") ?: "GET", pi.trimEnd('/') + s("p"), s("b")?.toByteArray(),
                if (cookie.isBlank()) mapOf("Content-Type" to "application/json") else mapOf("Content-Type" to "application/json", "Cookie" to cookie))
            val answer = buildJsonObject {
                put("re", s("n")); put("status", status); put("body", Base64.getEncoder().encodeToString(body))
                put("cookies", buildJsonArray { cookies.forEach { add(JsonPrimitive(it)) } })
            }
            buildJsonObject { put("status", 200); put("body", Base64.getEncoder().encodeToString(Wire.seal(key, answer.toString().toByteArray()))) }
        }
        http("POST", "$relay/a/$tank/reply/$rid", reply.toString().toByteArray(), mapOf("Content-Type" to "application/json"))
    }
}

fun main(args: Array<String>) {
    PiAgent(args[0], args[1], Base64.getUrlDecoder().decode(args[2]), args[3])
    println("Pi agent for ${args[1]} polling ${args[0]}")
    Thread.currentThread().join()
}
