/*
 * Lets the home side serve requests that arrive through a relay while off the local network. start
 * launches daemon workers that each run loop: long-poll the relay's next endpoint through call,
 * unwrap the JSON envelope's rid and base64 body, pass the sealed bytes to answer, then post the
 * sealed reply, or status 403, to reply/rid. answer opens the ask with the household's keys,
 * rejects asks stamped more than two minutes from now, and rejects repeats using fingerprints kept
 * in seen. All workers share running, heard and seen.
 */
package com.home.smartstrip.share

import java.net.HttpURLConnection
import java.net.URL
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import kotlin.concurrent.thread
import kotlin.math.abs
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.put

/*
 * Reaching home from outside the LAN.
 *
 * The relay only forwards opaque sealed bytes. Checks are enforced HERE,
 * at the tank that owns the data: only sealed asks from this household are
 * answered, and replays die to a clock bound plus a fingerprint memory.
 */
class OutsideAgent(
    private val household: Household,
    private val relay: String = Outside.RELAY,
    private val handle: (Outside.Ask) -> Outside.Answer,
) {
    /**
     * Cleared by stop; workers read it only at the top of each loop pass, so they exit after their
     * current call or sleep ends.
     */
    @Volatile private var running = false
    /**
     * Time of the last relay response of any status, which feeds connected.
     */
    @Volatile private var heard = 0L
    /**
     * Maps each ask fingerprint to the time it was first accepted.
     */
    private val seen = ConcurrentHashMap<String, Long>()

    /** True only when the agent is running AND just heard from the relay. */
    val connected: Boolean get() = running && System.currentTimeMillis() - heard < 60_000

    /**
     * Each worker polls on its own, so workers sets how many asks can be handled at once.
     */
    fun start(workers: Int = 1) {
        if (running) return
        running = true
        repeat(workers) {
            thread(isDaemon = true, name = "tank-outside-$it") { loop() }
        }
    }

    fun stop() { running = false }

    /**
     * Non-2xx bodies come from errorStream, and a missing stream yields an empty array. heard is
     * set only once a status arrives, so connect or read failures leave it unchanged.
     */
    private fun call(method: String, path: String, body: ByteArray? = null): Pair<Int, ByteArray> {
        val c = (URL("${relay.trimEnd('/')}/a/${Outside.tankId(household)}/$path").openConnection() as HttpURLConnection).apply {
            requestMethod = method
            connectTimeout = 10_000
            readTimeout = 45_000
            setRequestProperty("X-Tank-Key", Outside.agentKey(household))
            if (body != null) {
                doOutput = true
                setRequestProperty("Content-Type", "application/json")
                outputStream.use { it.write(body) }
            }
        }
        val code = c.responseCode
        val data = (if (code in 200..299) c.inputStream else c.errorStream)?.use { it.readBytes() } ?: ByteArray(0)
        heard = System.currentTimeMillis()
        return code to data
    }

    private fun loop() {
        var backoff = 2_000L
        while (running) {
            try {
                val (code, data) = call("GET", "next")
                backoff = 2_000
                // A 403 from the relay pauses this worker for ten minutes.
                if (code == 403) { Thread.sleep(600_000); continue }
                // An error status waits five seconds, while other codes poll again at once.
                if (code != 200 || data.isEmpty()) { // 204 keepalive or an error status
                    if (code >= 400) Thread.sleep(5_000)
                    continue
                }
                val req = Wire.json.parseToJsonElement(data.toString(Charsets.UTF_8)) as JsonObject
                // Envelopes without rid are dropped unanswered.
                val rid = (req["rid"] as? JsonPrimitive)?.contentOrNull ?: continue
                val b64 = (req["body"] as? JsonPrimitive)?.contentOrNull ?: ""
                // Undecodable base64 becomes empty bytes, still passed to answer.
                val sealed = runCatching { Base64.getDecoder().decode(b64) }.getOrElse { ByteArray(0) }
                val reply = answer(sealed)
                call("POST", "reply/$rid", buildJsonObject {
                    put("status", if (reply == null) 403 else 200)
                    put("type", "application/octet-stream")
                    put("body", Base64.getEncoder().encodeToString(reply ?: ByteArray(0)))
                }.toString().toByteArray(Charsets.UTF_8))
            } catch (_: Exception) {
                // Backoff doubles from 2s to a 60s cap and resets after any completed call.
                runCatching { Thread.sleep(backoff) } // relay down or tunnel gone: wait, never die
                backoff = minOf(backoff * 2, 60_000)
            }
        }
    }

    /**
     * Verify, replay-check, act, reseal. The clock is passed in by the caller.
     */
    fun answer(sealed: ByteArray, now: Long = System.currentTimeMillis()): ByteArray? {
        val ask = Outside.openAsk(household, sealed) ?: return null // not from our phone
        // Either direction counts: at now 1,000,000, at 880,000 passes and 879,999 fails.
        if (abs(now - ask.at) > Outside.FRESH_MS) return null // outside the window
        val fp = Base64.getEncoder().encodeToString(sealed.copyOf(minOf(12, sealed.size)))
        // Keeping entries for 240s, twice the window, covers an ask first seen at its earliest
        // accepted time until its latest.
        seen.entries.removeIf { now - it.value > 240_000 }
        // putIfAbsent is atomic, so one worker wins between concurrent identical asks.
        if (seen.putIfAbsent(fp, now) != null) return null // replay
        val result = runCatching { handle(ask) }
            .getOrElse { Outside.Answer(ok = false, error = it.message ?: "That did not work at home") }
        // The reply carries the ask's id.
        return Outside.seal(household, result.copy(re = ask.id))
    }
}
