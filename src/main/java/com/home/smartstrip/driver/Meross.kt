/*
 * Builds signed request messages for a Meross strip's JSON `/config` endpoint and reads its
 * replies, with no state of its own. A request is assembled by `message` around a payload from
 * `toggle` or a literal body, with a namespace constant and a signature in the header. A reply
 * goes through `payload`, which returns its payload object or throws `DriverException`. For a
 * System.All request, `outlets` then turns that payload into `Outlet` values.
 */
package com.home.smartstrip.driver

import java.security.MessageDigest
import java.util.UUID

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject

/**
 * Meross strip over its HTTP API. Every call is a POST of a JSON message to `/config` on the device,
 * signed with an md5 of the message id, the key and the time:
 *
 * ```
 * sign = md5(messageId + key + timestamp)
 * ```
 */
object Meross {

    /**
     * Each constant fills the header's namespace field; `MerossDriver` reads ALL with GET and
     * writes TOGGLE with SET.
     */
    const val ALL = "Appliance.System.All"
    const val TOGGLE = "Appliance.Control.ToggleX"

    /**
     * Each digest byte becomes two lowercase hex digits ("%02x" turns 0x0a into "0a"), so the
     * result is always 32 characters.
     */
    fun md5(s: String): String = MessageDigest.getInstance("MD5")
        .digest(s.toByteArray())
        .joinToString("") { "%02x".format(it) }

    /**
     * The parts are joined with no separator. `message` puts the same `messageId` and `timestamp`
     * into the header so the device can recompute the sign. By default the timestamp is in whole
     * seconds and the message id is the md5 of a random UUID.
     */
    fun sign(messageId: String, key: String, timestamp: Long): String =
        md5("$messageId$key$timestamp")

    /** The signed message; `from` is the URL it is sent to. */
    fun message(
        namespace: String,
        method: String,
        payload: String,
        key: String,
        from: String,
        messageId: String = md5(UUID.randomUUID().toString()),
        timestamp: Long = System.currentTimeMillis() / 1000,
    ): String =
        """{"header":{"messageId":"$messageId","namespace":"$namespace","method":"$method",""" +
            """"payloadVersion":1,"from":${quoted(from)},"timestamp":$timestamp,"timestampMs":0,""" +
            """"sign":"${sign(messageId, key, timestamp)}"},"payload":$payload}"""

    /** A switch, by the index the strip reported. */
    fun toggle(channel: Int, on: Boolean): String =
        """{"togglex":{"channel":$channel,"onoff":${if (on) 1 else 0}}}"""

    /** The reply's payload — or, if the device refused the request, the reason. */
    fun payload(reply: String): JsonObject {
        // Unparseable text and JSON that is not an object both end in the same exception; the
        // parse error itself is dropped.
        val body = runCatching { lenient.parseToJsonElement(reply) }.getOrNull() as? JsonObject
            ?: throw DriverException("Unexpected reply from the Meross device")
        // A reply without a payload object counts as an empty payload, so a header-only reply
        // still returns normally.
        val payload = body["payload"] as? JsonObject ?: JsonObject(emptyMap())
        // Either signal marks a refusal: the header method "ERROR" or an "error" key inside the
        // payload.
        val isError = (body["header"] as? JsonObject)?.str("method") == "ERROR" || payload.containsKey("error")
        if (!isError) return payload

        val error = payload["error"] as? JsonObject
        // `str` compares content, so a code sent as the number 5001 or as the string "5001" both
        // match.
        if (error?.str("code") == "5001") throw DriverException("The key does not match this Meross device")
        // A non-blank `detail` is used when present; otherwise the text is built from the code.
        throw DriverException("The Meross device refused: ${error?.str("detail")?.takeIf { it.isNotBlank() } ?: "error ${error?.str("code")}"}")
    }

    /** The ports in a System.All payload; `togglex` is either a list or a single object. */
    fun outlets(payload: JsonObject): List<Outlet> {
        // The ports are read only from `payload.all.digest`; any other shape is treated as an
        // unexpected reply.
        val digest = (payload["all"] as? JsonObject)?.get("digest") as? JsonObject
            ?: throw DriverException("Unexpected reply from the Meross device")
        // Array entries that are not objects are skipped, and a missing `togglex` gives no
        // channels.
        val channels = when (val toggles = digest["togglex"]) {
            is JsonArray -> toggles.filterIsInstance<JsonObject>()
            is JsonObject -> listOf(toggles)
            else -> emptyList()
        }
        // Entries without an integer `channel` are skipped. An outlet is on only when `onoff` is
        // exactly "1". For example, channels 0, 1 and 2 give outlets "1" and "2", while a lone
        // channel 0 gives outlet "0".
        val all = channels.mapNotNull { channel ->
            Pair(channel.str("channel")?.toIntOrNull() ?: return@mapNotNull null, channel.str("onoff") == "1")
        }
        // Channel 0 is dropped unless it is the only channel reported.
        return all.filter { (index, _) -> all.size == 1 || index != 0 }
            .map { (index, on) -> Outlet(index.toString(), on) }
    }
}
