/*
 * Talks to one device over a single TCP socket on the LAN. Each public suspend call takes the
 * mutex, moves to the IO dispatcher and runs inside withConnection, which connects (negotiating a
 * session key for versions that need one) and retries once after a non-protocol failure. Requests
 * are built as JSON, then encrypted and framed by encode for the configured version. sendReceive
 * sends each request, drains stale frames, skips heartbeats and unrelated frames, and decodes the
 * matching reply. The socket, input stream, session key, sequence counter and device22 flag are
 * mutable state guarded only by the mutex around each public call.
 */
package com.home.smartstrip.protocol

import java.io.DataInputStream
import java.io.EOFException
import java.net.InetSocketAddress
import java.net.Socket
import java.security.SecureRandom
import java.util.Base64
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

/**
 * Client for a Tuya device over the local LAN protocol.
 *
 *  - One TCP connection per device, opened lazily and reused across calls.
 *  - [status] → returns device `dps`.
 *  - [setDps] → sets one or more DPs.
 *  - [close]  → close the underlying socket.
 *
 * Calls are serialized via a [Mutex] so they don't race over the single TCP
 * socket.
 */
class TuyaClient(
    val ip: String,
    val devId: String,
    localKey: String,
    val version: ProtocolVersion,
    private val port: Int = 6668,
    private val connectTimeoutMs: Int = 5_000,
    private val readTimeoutMs: Int = 5_000
) {
    /** Local key as ISO-8859-1 bytes. */
    private val realKey = localKey.toByteArray(Charsets.ISO_8859_1)

    /**
     * Held for the whole of every public call so only one request/response exchange uses the
     * socket at a time; the internal methods take no lock themselves.
     */
    private val mutex = Mutex()
    /**
     * Supplies the 16-byte client nonce for each session key handshake.
     */
    private val random = SecureRandom()
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * Null before the first connect and after disconnect; ensureConnected reopens when it is null
     * or closed.
     */
    private var socket: Socket? = null
    private var input: DataInputStream? = null
    /**
     * Reset to realKey on every connect and disconnect, and replaced by the derived key once the
     * handshake finishes.
     */
    private var sessionKey: ByteArray = realKey
    /**
     * Advances with every encoded frame, handshake frames included, and is not reset on reconnect.
     */
    private var seqNo: Long = 1
    /** Set once a 3.3/3.4 device answers "data unvalid"; status is then
     *  queried with command 0x0d instead. */
    private var device22 = false

    // -------- public API --------

    suspend fun status(): Map<String, JsonElement> = mutex.withLock {
        // Socket I/O blocks, so it runs on the IO dispatcher while the mutex is held.
        withContext(Dispatchers.IO) {
            withConnection {
                // sendReceive returns null when a 0x07/0x0d request gets an empty reply, which the
                // device22 query (command 13) can receive; that case is reported as no status.
                val resp = sendReceive(buildDpQuery())
                    ?: throw TuyaProtocolException("Device returned no status")
                extractDps(resp)
            }
        }
    }

    suspend fun setDps(dps: Map<String, JsonElement>) = mutex.withLock {
        withContext(Dispatchers.IO) {
            withConnection {
                val (cmd, payload) = buildControl(dps)
                // Any reply is discarded; only exceptions from the exchange reach the caller.
                sendReceive(MessagePayload(cmd, payload))
                Unit
            }
        }
    }

    /**
     * Example: setDp("1", true) sends dps {"1": true}.
     */
    suspend fun setDp(dpId: String, on: Boolean) = setDps(mapOf(dpId to JsonPrimitive(on)))

    suspend fun close() = mutex.withLock {
        // Holding the mutex keeps close from tearing down the socket during an exchange; the next
        // call reconnects because socket is left null.
        withContext(Dispatchers.IO) { disconnect() }
    }

    // -------- payload builders --------

    private fun epoch(): Long = System.currentTimeMillis() / 1000

    /** Builds the status (DP query) request for the configured version. */
    internal fun buildDpQuery(): MessagePayload = when {
        // From 3.4 on, device22 is ignored and the query is command 16 with an empty JSON object.
        version >= ProtocolVersion.V3_4 ->
            MessagePayload(16, "{}".toByteArray()) // DP_QUERY_NEW
        device22 -> {
            // Fallback for 3.3/3.4 devices that reject the normal DP query.
            // Note: no "gwId", and dps requested as a dict of null values,
            // not a list.
            val body = buildJsonObject {
                put("devId", devId)
                put("uid", devId)
                put("t", epoch().toString())
                put("dps", buildJsonObject {
                    // Requests dps "1" through "8", each mapped to JSON null.
                    for (dp in 1..8) put("$dp", JsonPrimitive(null as String?))
                })
            }
            MessagePayload(13, toWire(body)) // CONTROL_NEW
        }
        else -> {
            val body = buildJsonObject {
                put("gwId", devId); put("devId", devId); put("uid", devId)
                put("t", epoch().toString())
            }
            MessagePayload(10, toWire(body)) // DP_QUERY
        }
    }

    /**
     * Builds a control command: 0x0d (CONTROL_NEW) for 3.4 and later,
     * 0x07 (CONTROL) otherwise.
     */
    internal fun buildControl(dps: Map<String, JsonElement>): Pair<Int, ByteArray> =
        if (version >= ProtocolVersion.V3_4) {
            val body = buildJsonObject {
                put("protocol", 5)
                // Here t is a JSON number, whereas the pre-3.4 bodies send it as a string.
                put("t", epoch())
                // Nests dps under data, a layout extractDps also accepts in replies.
                put("data", buildJsonObject { put("dps", JsonObject(dps)) })
            }
            13 to toWire(body)
        } else {
            val body = buildJsonObject {
                put("devId", devId); put("uid", devId)
                put("t", epoch().toString())
                put("dps", JsonObject(dps))
            }
            7 to toWire(body)
        }

    /** Compact JSON (no whitespace) as UTF-8 bytes. */
    private fun toWire(obj: JsonObject): ByteArray = obj.toString().toByteArray()

    // -------- framing --------

    /** Encrypts and frames a message for the configured protocol version. */
    private fun encode(mp: MessagePayload): ByteArray {
        var payload = mp.payload
        // Post-increment: this frame uses the current value and the next frame gets one more, e.g.
        // 1 then 2.
        val seq = seqNo++
        return when {
            version >= ProtocolVersion.V3_5 -> {
                // The version header goes before the plaintext, which is handed to pack6699 with
                // the session key; no separate ECB step happens here.
                if (mp.cmd !in TuyaCommand.NO_PROTOCOL_HEADER_CMDS) payload = version.versionHeader + payload
                TuyaCodec.pack6699(seq, mp.cmd, payload, sessionKey)
            }
            version == ProtocolVersion.V3_4 -> {
                // The header is added before encryption, so in 3.4 it ends up inside the
                // session-key ciphertext.
                if (mp.cmd !in TuyaCommand.NO_PROTOCOL_HEADER_CMDS) payload = version.versionHeader + payload
                val enc = TuyaCrypto.ecbEncrypt(sessionKey, payload)
                TuyaCodec.pack55aa(seq, mp.cmd, enc, sessionKey)
            }
            version >= ProtocolVersion.V3_2 -> {
                // 3.2 and 3.3 encrypt with the local key and place the version header in clear
                // text ahead of the ciphertext.
                var enc = TuyaCrypto.ecbEncrypt(realKey, payload)
                if (mp.cmd !in TuyaCommand.NO_PROTOCOL_HEADER_CMDS) enc = version.versionHeader + enc
                TuyaCodec.pack55aa(seq, mp.cmd, enc)
            }
            else -> { // 3.1
                // In 3.1 only command 7 is encrypted; every other command goes out as plain JSON.
                if (mp.cmd == 7) {
                    val b64 = Base64.getEncoder().encode(TuyaCrypto.ecbEncrypt(realKey, payload))
                    val toMd5 = "data=".toByteArray() + b64 + "||lpv=3.1||".toByteArray() + realKey
                    val hexdigest = TuyaCrypto.md5(toMd5).joinToString("") { "%02x".format(it) }
                    // Layout is the "3.1" tag, hex digest characters 8 to 23 (16 characters), then
                    // the Base64 ciphertext; decodePayload skips 3 + 16 bytes to reach the Base64.
                    payload = "3.1".toByteArray() + hexdigest.substring(8, 24).toByteArray() + b64
                }
                TuyaCodec.pack55aa(seq, mp.cmd, payload)
            }
        }
    }

    /**
     * Decrypts a response payload and parses its JSON. Returns null for an
     * empty payload or for the "data unvalid" reply, which switches on
     * [device22].
     */
    private fun decodePayload(frame: TuyaFrame): JsonObject? {
        var p = frame.payload
        if (p.isEmpty()) return null
        // A 3.4 reply is decrypted whole with the session key before the version prefix check.
        if (version == ProtocolVersion.V3_4) p = TuyaCrypto.ecbDecrypt(sessionKey, p)

        if (version >= ProtocolVersion.V3_2) {
            // When the reply begins with the version bytes, its first 15 bytes are dropped before
            // any further decryption.
            if (p.startsWith(version.versionBytes)) p = p.copyOfRange(15, p.size)
            // Only 3.2 and 3.3 need local-key decryption here; later versions get none in this
            // method.
            if (version <= ProtocolVersion.V3_3) p = TuyaCrypto.ecbDecrypt(realKey, p)
        } else {
            val tag = "3.1".toByteArray()
            if (p.startsWith(tag)) {
                val b64 = p.copyOfRange(3 + 16, p.size)
                p = TuyaCrypto.ecbDecrypt(realKey, Base64.getDecoder().decode(b64))
            }
        }

        val text = String(p)
        // Checked only while device22 is off; once it is set, later replies containing this text
        // are parsed like any other.
        if (!device22 && "data unvalid" in text &&
            (version == ProtocolVersion.V3_3 || version == ProtocolVersion.V3_4)
        ) {
            device22 = true
            return null
        }
        if (p.isEmpty()) return null
        // Bytes before the first brace are discarded, so a non-JSON prefix does not stop parsing.
        val brace = text.indexOf('{')
        if (brace < 0) throw TuyaProtocolException("Unexpected payload: $text")
        return json.parseToJsonElement(text.substring(brace)).jsonObject
    }

    private fun ByteArray.startsWith(prefix: ByteArray) =
        size >= prefix.size && prefix.indices.all { this[it] == prefix[it] }

    /** Extracts dps from a response (top-level dps or nested data.dps). */
    internal fun extractDps(obj: JsonObject): Map<String, JsonElement> {
        (obj["dps"] as? JsonObject)?.let { return it }
        (obj["data"] as? JsonObject)?.get("dps")?.let {
            // A data.dps that is not an object falls through to the exception.
            if (it is JsonObject) return it
        }
        throw TuyaProtocolException("No dps in device response: $obj")
    }

    // -------- connection management --------

    internal fun <T> withConnection(block: () -> T): T {
        // Protocol errors propagate at once. Any other exception drops the socket and runs the
        // block once more on a fresh connection, so the block must tolerate running twice. A
        // second failure is wrapped as a protocol error.
        try {
            ensureConnected()
            return block()
        } catch (e: TuyaProtocolException) {
            throw e
        } catch (first: Exception) {
            disconnect()
            try {
                ensureConnected()
                return block() // one immediate retry after reconnect
            } catch (e: TuyaProtocolException) {
                throw e
            } catch (retry: Exception) {
                throw TuyaProtocolException(
                    "Connection failed: ${retry.message ?: retry.javaClass.simpleName}", retry
                )
            }
        }
    }

    private fun ensureConnected() {
        // isConnected stays true after the peer closes, so a dead connection is noticed only when
        // a read or write fails.
        if (socket?.isConnected == true && socket?.isClosed == false) return
        disconnect()
        val s = Socket().apply {
            tcpNoDelay = true
            // Each blocking read waits at most readTimeoutMs; drainPending lowers this
            // temporarily.
            soTimeout = readTimeoutMs
            // A socket that cannot connect is closed, not left open.
            try { connect(InetSocketAddress(ip, this@TuyaClient.port), connectTimeoutMs) } catch (e: Exception) { close(); throw e }
        }
        socket = s
        input = DataInputStream(s.getInputStream())
        // Reset before any handshake so a key from an earlier connection is never reused.
        sessionKey = realKey
        // A failed handshake drops the socket, so the next call shakes hands again.
        if (version.usesSessionKey) try { negotiateSessionKey() } catch (e: Exception) { disconnect(); throw e }
    }

    internal fun disconnect() {
        runCatching { socket?.close() }
        socket = null; input = null; sessionKey = realKey
    }

    /**
     * Session key handshake: send a client nonce, check the device's HMAC of
     * it, answer with an HMAC of the device nonce and derive the session key
     * from both nonces.
     */
    private fun negotiateSessionKey() {
        val clientNonce = ByteArray(16).also(random::nextBytes)
        sendRaw(MessagePayload(3, clientNonce)) // SESS_KEY_NEG_START
        // Up to six frames are read, and any frame with another command is dropped.
        val resp = readFrameOfCmd(4) // SESS_KEY_NEG_RESP

        var payload = resp.payload
        // Only 3.4 needs this local-key decryption; other versions use the payload as unpack
        // returns it.
        if (version == ProtocolVersion.V3_4) payload = TuyaCrypto.ecbDecrypt(realKey, payload)
        // 16 nonce bytes plus a 32-byte HMAC-SHA256 make 48.
        if (payload.size < 48) {
            throw TuyaProtocolException(
                "Session key handshake: short response (${payload.size} bytes)")
        }
        val deviceNonce = payload.copyOfRange(0, 16)
        val expectedHmac = TuyaCrypto.hmacSha256(realKey, clientNonce)
        // Confirms the device holds the same local key before any session key is derived.
        if (!expectedHmac.contentEquals(payload.copyOfRange(16, 48))) {
            throw TuyaProtocolException(
                "Session key handshake: HMAC mismatch (wrong local key?)")
        }
        sendRaw(
            MessagePayload(
                5, // SESS_KEY_NEG_FINISH
                TuyaCrypto.hmacSha256(realKey, deviceNonce)
            )
        )
        // Assigned only after the finish frame is sent, so all handshake frames go out with
        // sessionKey still equal to realKey.
        sessionKey = TuyaCrypto.deriveSessionKey(version, realKey, clientNonce, deviceNonce)
    }

    private fun sendRaw(mp: MessagePayload) {
        val out = socket?.getOutputStream() ?: throw TuyaProtocolException("Not connected")
        out.write(encode(mp))
        out.flush()
    }

    private fun readFrame(): TuyaFrame {
        val ins = input ?: throw TuyaProtocolException("Not connected")
        // After reading the fixed header, parseHeader's total length gives the rest; e.g. a total
        // of 60 with a 16-byte header reads 44 more bytes.
        val headerLen = if (version.uses6699Frame) 18 else 16
        val header = ByteArray(headerLen)
        ins.readFully(header)
        val parsed = TuyaCodec.parseHeader(header)
        val rest = ByteArray(parsed.totalLength - parsed.headerLength)
        ins.readFully(rest)
        // The session key is passed only for versions that negotiate one.
        return TuyaCodec.unpack(
            header + rest,
            if (version.usesSessionKey) sessionKey else null,
            parsed
        )
    }

    private fun readFrameOfCmd(cmd: Int, maxFrames: Int = 6): TuyaFrame {
        repeat(maxFrames) {
            val f = readFrame()
            if (f.cmd == cmd) return f
        }
        throw TuyaProtocolException("No response frame with cmd=$cmd")
    }

    /** Drains unsolicited frames pending on the socket before a request. */
    private fun drainPending() {
        val s = socket ?: return
        try {
            // The short timeout ends the loop quickly when nothing is waiting; every frame read is
            // discarded.
            s.soTimeout = 50
            while (true) readFrame()
        } catch (e: EOFException) {
            // EOF means the device closed the socket; rethrowing lets withConnection reconnect and
            // retry.
            throw e // reconnect will follow
        } catch (_: Exception) {
            // read timeout → nothing pending
        } finally {
            runCatching { s.soTimeout = readTimeoutMs }
        }
    }

    /** Sends a request and waits for the matching response. */
    internal fun sendReceive(mp: MessagePayload): JsonObject? {
        // Clears stale frames so an old reply is not taken as the answer to this request.
        drainPending()
        // The request whose reply is awaited; the device22 fallback replaces it below.
        var sent = mp
        sendRaw(sent)
        // At most ten frames are examined; heartbeats and unrelated frames count toward that
        // limit.
        repeat(10) {
            val f = readFrame()
            if (f.cmd == 9) return@repeat // heartbeat
            // A bad checksum aborts with a protocol error, which withConnection does not retry.
            if (!f.crcGood) throw TuyaProtocolException("Integrity check failed on response")
            val isControl = sent.cmd == 7 || sent.cmd == 13
            // Control requests also accept a status frame (8) as their reply.
            if (f.cmd != sent.cmd && !(isControl && f.cmd == 8)) return@repeat // 8 = STATUS
            if (f.payload.isEmpty()) {
                // An empty reply to a control command counts as an acknowledgement.
                if (isControl) return null
                return@repeat
            }
            val wasDevice22 = device22
            val obj = decodePayload(f)
            // If this reply just turned device22 on, the fallback query is sent and the loop reads
            // on for its answer.
            if (obj == null && !wasDevice22 && device22) {
                sent = buildDpQuery() // rebuild with new device22 state, one retry
                sendRaw(sent)
                return@repeat
            }
            if (obj != null) return obj
        }
        throw TuyaProtocolException("No usable response from device")
    }

    /**
     * Holds a command id and an unencrypted body; encode adds headers, encryption and framing.
     */
    internal class MessagePayload(val cmd: Int, val payload: ByteArray)
}
