/*
 * Lists and switches SwitchBot plugs through SwitchBot's cloud API (v1.1). Every request is signed
 * with HMAC-SHA256 of token, time and nonce under the secret. The plug list is fetched once and
 * kept; states are read into a short-lived cache.
 */
package com.home.smartstrip.driver

import java.util.Base64
import java.util.UUID
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject

/** SwitchBot plugs, over SwitchBot's cloud. */
class SwitchBotDriver(token: String, secret: String) : StripDriver {
    private val token = token.trim()
    private val secret = secret.trim()
    private val cache = OutletCache(60_000L)
    private var devices: List<Pair<String, String>>? = null

    private fun headers(): Map<String, String> {
        val t = System.currentTimeMillis().toString()
        val nonce = UUID.randomUUID().toString()
        val mac = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(secret.toByteArray(), "HmacSHA256")) }
        val sign = Base64.getEncoder().encodeToString(mac.doFinal("$token$t$nonce".toByteArray()))
        return mapOf("Authorization" to token, "t" to t, "nonce" to nonce, "sign" to sign)
    }

    /** The body of a reply, or the service's own message when statusCode is not 100. */
    private fun body(text: String): JsonObject {
        val reply = lenient.parseToJsonElement(text).jsonObject
        if (reply.str("statusCode") != "100")
            throw DriverException("SwitchBot refused: ${reply.str("message") ?: "status ${reply.str("statusCode")}"}")
        return reply.obj("body") ?: JsonObject(emptyMap())
    }

    override suspend fun outlets(): List<Outlet> = io("SwitchBot") {
        cache.get() ?: run {
            val plugs = devices ?: ((body(Http.get("$BASE/devices", headers(), 10_000))["deviceList"] as? JsonArray)
                ?.mapNotNull { it as? JsonObject }
                ?.filter { (it.str("deviceType") ?: "").contains("Plug", ignoreCase = true) }
                ?.mapNotNull { d -> (d.str("deviceId") ?: return@mapNotNull null) to (d.str("deviceName") ?: "") }
                .orEmpty()).also { devices = it }
            if (plugs.isEmpty()) throw DriverException("This SwitchBot account has no plugs")
            readEach(plugs) { (id, name) ->
                val status = body(Http.get("$BASE/devices/$id/status", headers(), 10_000))
                listOf(Outlet(id, status.str("power") == "on", name.ifBlank { null }))
            }.also { cache.put(it) }
        }
    }

    override suspend fun setOutlet(id: String, on: Boolean) {
        io("SwitchBot") {
            val command = """{"command":"${if (on) "turnOn" else "turnOff"}","parameter":"default","commandType":"command"}"""
            body(Http.post("$BASE/devices/${Http.enc(id)}/commands", command, headers(), timeoutMs = 10_000))
            cache.flip(id, on)
        }
    }

    companion object {
        const val BASE = "https://api.switch-bot.com/v1.1"
    }
}
