/*
 * Encodes and decodes the Kasa local protocol. Each request is XOR-chained with a running key and
 * prefixed with its length, and each sysinfo reply becomes a list of Outlet. A strip's children
 * and a single plug both come out as outlets, and setCommand takes the same ids back to switch a
 * relay.
 */
package com.home.smartstrip.driver

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

object KasaCodec {

    /** The network-layer XOR stream: seed 0xAB, each key byte is the previous cipher byte. */
    fun encrypt(plain: String): ByteArray {
        // For example, a first plain byte of 0x7B becomes 0xAB xor 0x7B = 0xD0, and 0xD0 then
        // becomes the key for the next byte.
        var key = SEED
        return plain.toByteArray().map { b ->
            key = key xor (b.toInt() and 0xFF)
            key.toByte()
        }.toByteArray()
    }

    /**
     * Reverses encrypt: each plain byte is the current key xor the cipher byte, and that cipher
     * byte becomes the next key, so 0xD0 after the seed gives 0x7B again. It takes only the
     * encrypted body and does not strip the length prefix written by frame.
     */
    fun decrypt(cipher: ByteArray): String {
        var key = SEED
        return ByteArray(cipher.size) { i ->
            val c = cipher[i].toInt() and 0xFF
            val p = key xor c
            key = c
            p.toByte()
        }.toString(Charsets.UTF_8)
    }

    /** Prefix a request with its 4-byte big-endian length, as the wire stream requires. */
    fun frame(plain: String): ByteArray {
        val body = encrypt(plain)
        val n = body.size
        // The length counts encrypted bytes; a 300-byte body, for example, gets the prefix 00 00
        // 01 2C.
        return byteArrayOf((n ushr 24).toByte(), (n ushr 16).toByte(), (n ushr 8).toByte(), n.toByte()) + body
    }

    /**
     * Turns a sysinfo response into outlets. A strip reports `children`; a
     * single plug reports `relay_state` alone and is exposed as one outlet under
     * [SINGLE], so every caller can treat them identically.
     */
    @Throws(DriverException::class)
    fun parseOutlets(sysinfo: JsonObject): List<Outlet> {
        val children = sysinfo["children"]?.jsonArray
        // An empty children array falls through to the single-plug check, just as a missing one
        // does.
        if (!children.isNullOrEmpty()) {
            val deviceId = sysinfo["deviceId"]?.jsonPrimitive?.content.orEmpty()
            return children.map { el ->
                val c = el.jsonObject
                val raw = c["id"]?.jsonPrimitive?.content.orEmpty()
                // Ids of two characters or fewer are suffixes; prefix them with the device id.
                val id = if (raw.length <= 2) deviceId + raw else raw
                Outlet(
                    dpId = id,
                    on = c["state"]?.jsonPrimitive?.intOrNull == 1,
                    label = c["alias"]?.jsonPrimitive?.content?.takeIf { it.isNotBlank() },
                )
            }
        }
        val relay = sysinfo["relay_state"]?.jsonPrimitive?.intOrNull
        if (relay != null) return listOf(Outlet(SINGLE, relay == 1, sysinfo["alias"]?.jsonPrimitive?.content?.takeIf { it.isNotBlank() }))
        // Reached only when there are no children and no integer relay_state.
        throw DriverException("This Kasa device has no relay (is it a bulb or camera?)")
    }

    /** The relay command for a plug, or one outlet of a strip. */
    fun setCommand(id: String, on: Boolean): String {
        val relay = """"system":{"set_relay_state":{"state":${if (on) 1 else 0}}}"""
        // For example, setCommand("ABC01", true) gives
        // {"context":{"child_ids":["ABC01"]},"system":{"set_relay_state":{"state":1}}}, while
        // SINGLE leaves the context out.
        return if (id == SINGLE) "{$relay}" else """{"context":{"child_ids":["$id"]},$relay}"""
    }

    /** Pseudo-id for a single-outlet plug, which has no children to address. */
    const val SINGLE = "0"

    private const val SEED = 0xAB
}
