/*
 * Builds request bodies for the cloud account route and interprets its replies. loginBody and
 * passthroughBody produce JSON strings to send. Each reply goes through result, which throws a
 * DriverException for any nonzero error_code and otherwise returns the result object. devices and
 * pick then choose a Dev from a device list, and unwrap extracts a device's answer from a
 * passthrough result.
 */
package com.home.smartstrip.driver

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

/**
 * Protocol half of the TP-Link cloud route: login, device list and the
 * passthrough envelope.
 */
object KasaCloud {

    const val LOGIN = "https://wap.tplinkcloud.com"

    /** Error code of an expired cloud sign-in. */
    const val EXPIRED = -20651
    const val EXPIRED_TEXT = "The TP-Link sign-in ran out"

    /**
     * True for the message that result throws on EXPIRED, and also for any message containing the
     * fragment "oken" (case-sensitive); a null message never matches.
     */
    fun isExpired(e: DriverException) =
        e.message == EXPIRED_TEXT || e.message?.contains("oken") == true

    /** A TP-Link account device as the Kasa cloud lists it. */
    data class Dev(
        val id: String,
        val alias: String,
        val server: String,
        val type: String = ""
    )

    /**
     * The credentials are placed as plain JSON string values, and buildJsonObject escapes them
     * when serialised, so a quote in a password stays inside its string.
     */
    fun loginBody(email: String, password: String, terminal: String): String = buildJsonObject {
        put("method", "login")
        putJsonObject("params") {
            put("appType", "Kasa_Android")
            put("cloudUserName", email)
            put("cloudPassword", password)
            put("terminalUUID", terminal)
        }
    }.toString()

    /** Wraps one device command in the cloud passthrough envelope. */
    fun passthroughBody(deviceId: String, command: String): String = buildJsonObject {
        put("method", "passthrough")
        putJsonObject("params") {
            put("deviceId", deviceId)
            put("requestData", command)
        }
    }.toString()

    /**
     * Unwraps a cloud reply: any error code throws, otherwise yields the
     * `result` object (empty when missing).
     */
    fun result(reply: JsonObject): JsonObject {
        // A missing or non-numeric error_code counts as 0, meaning success. For example, "-20651"
        // becomes EXPIRED and throws EXPIRED_TEXT, which isExpired then recognises.
        val code = reply.str("error_code")?.toIntOrNull() ?: 0
        when (code) {
            -20601, -20600 -> throw DriverException("TP-Link rejected the email or password")
            -20675 -> throw DriverException(
                "TP-Link has locked this account after too many tries. Wait a while, then try again."
            )
            -23003, -20677 -> throw DriverException(
                "This TP-Link account uses two-step sign-in, which this route cannot do. " +
                    "Add the strip by its IP address instead, or turn two-step sign-in off in the Kasa app."
            )
            EXPIRED -> throw DriverException(EXPIRED_TEXT)
            -20571 -> throw DriverException("The Kasa device is offline")
            0 -> {}
            else -> throw DriverException("TP-Link: ${reply.str("msg") ?: "error $code"}")
        }
        // A successful reply without a result object yields an empty object, so devices returns an
        // empty list and unwrap throws.
        return reply.obj("result") ?: buildJsonObject { }
    }

    /** The named device, or the one that reads like a plug, or the first. */
    fun pick(all: List<Dev>, wanted: String): Dev? {
        // With no name given, the first device whose type contains PLUG (ignoring case) is chosen,
        // or else the first device. A given name is matched against alias ignoring case, and no
        // match gives null with no fallback.
        if (wanted.isBlank()) return all.firstOrNull { it.type.contains("PLUG", true) } ?: all.firstOrNull()
        return all.firstOrNull { it.alias.equals(wanted, true) }
    }

    fun devices(result: JsonObject): List<Dev> =
        (result["deviceList"] as? JsonArray).orEmpty().mapNotNull { el ->
            val o = el as? JsonObject ?: return@mapNotNull null
            // Entries that are not objects or that lack deviceId are dropped; a missing alias or
            // type becomes an empty string, and a missing appServerUrl becomes LOGIN.
            val id = o.str("deviceId") ?: return@mapNotNull null
            Dev(
                id = id,
                alias = o.str("alias").orEmpty(),
                server = o.str("appServerUrl") ?: LOGIN,
                type = o.str("deviceType").orEmpty()
            )
        }

    /** `responseData` arrives either as an object or as a JSON string. */
    fun unwrap(result: JsonObject): JsonObject = when (val d = result["responseData"]) {
        is JsonObject -> d
        is JsonPrimitive -> lenient.parseToJsonElement(d.content).jsonObject
        else -> throw DriverException("Unexpected reply from TP-Link")
    }
}
