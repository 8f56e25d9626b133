/*
 * Builds the request strings for the WiZ UDP JSON protocol and reads the replies, with no socket
 * work of its own. Every reply goes through `result`, which throws `DriverException` for text that
 * is not a JSON object, for an `error` object, or for a missing `result` object. `isOn`, `confirm`
 * and `mac` each read one field of that result. `address` turns a configured entry into the host
 * and port that the sockets use.
 */
package com.home.smartstrip.driver

import kotlinx.serialization.json.JsonObject

/**
 * The WiZ UDP JSON protocol, the rules and none of the sockets. `setPilot {"state": …}`
 * switches a bulb or a wall plug the same way.
 *
 * Addresses read `udp://host:port`; the port is 38899 when none is given.
 */
internal object Wiz {

    const val PORT = 38899

    // ── messages ─────────────────────────────────────────────────────────────

    const val GET = """{"method":"getPilot","params":{}}"""

    /**
     * `$on` is written out as bare `true` or `false`, so `state` is sent as a JSON boolean and not
     * as a string.
     */
    fun set(on: Boolean): String = """{"method":"setPilot","params":{"state":$on}}"""

    /** The discovery broadcast, sent with `"register": false`. */
    const val REGISTER =
        """{"method":"registration","params":{"phoneMac":"AAAAAAAAAAAA","register":false,"phoneIp":"1.2.3.4","id":"1"}}"""

    // ── replies ──────────────────────────────────────────────────────────────

    /** A WiZ answers with `result`, or with an `error` object whose message is thrown. */
    private fun result(reply: String): JsonObject {
        // Text that does not parse and JSON that is not an object both end up as null, so both
        // give the same "Unexpected reply" exception.
        val top = runCatching { lenient.parseToJsonElement(reply) as? JsonObject }.getOrNull()
            ?: throw DriverException("Unexpected reply from the WiZ plug")
        (top["error"] as? JsonObject)?.let { error ->
            val why = error.str("message") ?: "error ${error.str("code")}"
            throw DriverException("The WiZ plug refused: $why")
        }
        // The error check comes first, so a reply that carries both `error` and `result` is
        // refused.
        return top["result"] as? JsonObject
            ?: throw DriverException("Unexpected reply from the WiZ plug")
    }

    /**
     * Only the text form "true" counts as on. A missing `state` or any other value reads as off.
     */
    fun isOn(reply: String): Boolean = result(reply).str("state") == "true"

    fun confirm(reply: String) {
        // A missing `success` field fails in the same way as a false one.
        if (result(reply).str("success") != "true") throw DriverException("The WiZ plug did not do as asked")
    }

    /** The mac a reply names; null when the reply is not a WiZ result. */
    fun mac(reply: String): String? = runCatching { result(reply).str("mac") }.getOrNull()

    /** @return (host, port); 38899 when the entry gave none. */
    fun address(host: String): Pair<String, Int> {
        val trimmed = host.trim().removePrefix("udp://").trimEnd('/')
        val h = trimmed.substringBefore(':')
        val p = trimmed.substringAfter(':', "").toIntOrNull() ?: PORT
        return h to p
    }
}
