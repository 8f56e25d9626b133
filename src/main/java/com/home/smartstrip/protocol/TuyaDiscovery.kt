package com.home.smartstrip.protocol

import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.net.SocketTimeoutException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * UDP discovery for Tuya devices on the LAN.
 *
 * Listens on ports 6666, 6667 and 7000 for device announcements, which are either
 * 0x6699 (AES-GCM) frames, 0x55AA frames, or raw payloads, all using the UDP discovery key.
 *
 * Both a passive listener and an active solicitor ("from": "app") are started so discovery
 * works even if we join the network after the last broadcast.
 */
object TuyaDiscovery {

    const val PORT_PLAINTEXT = 6666
    const val PORT_BROADCAST = 6667
    const val PORT_SOLICIT = 7000
    private const val SOLICIT_INTERVAL_MS = 2000L

    private val json = Json { ignoreUnknownKeys = true }

    /** Cold flow: collects devices until the collector cancels. Deduplicates by device id and address. */
    fun discover(): Flow<DiscoveredDevice> = channelFlow {
        val sockets = listOf(PORT_PLAINTEXT, PORT_BROADCAST, PORT_SOLICIT).mapNotNull { port ->
            val socket = DatagramSocket(null)
            runCatching {
                socket.apply {
                    reuseAddress = true
                    broadcast = true
                    soTimeout = 1000
                    bind(InetSocketAddress(port))
                }
            }.onFailure { socket.close() }.getOrNull()
        }
        // Each port's reader runs on its own thread, so the set is synchronized.
        val seen = java.util.Collections.synchronizedSet(LinkedHashSet<String>())

        sockets.forEach { socket ->
            launch(Dispatchers.IO) {
                val buf = ByteArray(4096)
                while (isActive) {
                    val packet = DatagramPacket(buf, buf.size)
                    try {
                        socket.receive(packet)
                    } catch (_: SocketTimeoutException) {
                        continue
                    } catch (_: Exception) {
                        break
                    }
                    val device = runCatching {
                        val obj = parseDatagram(packet.data.copyOf(packet.length))
                            ?: return@runCatching null
                        toDevice(obj, packet.address.hostAddress.orEmpty())
                    }.getOrNull() ?: continue
                    // Emit each device id and address pair only once.
                    if (seen.add("${device.devId}@${device.ip}")) trySend(device)
                }
            }
        }

        // Active solicitor: broadcast a "who's there" to every interface bcast address.
        launch(Dispatchers.IO) {
            val sender = DatagramSocket().apply { broadcast = true }
            try {
                while (isActive) {
                    sendSolicitations(sender)
                    delay(SOLICIT_INTERVAL_MS)
                }
            } finally {
                sender.close()
            }
        }

        awaitClose { sockets.forEach { runCatching { it.close() } } }
    }

    /** Extract and decrypt the discovery JSON from a raw datagram. Null if undecodable. */
    fun parseDatagram(data: ByteArray): JsonObject? {
        if (data.isEmpty()) return null
        val plain: ByteArray = when {
            hasPrefix(data, 0x6699L) -> decrypt6699(data)
            hasPrefix(data, 0x55AAL) -> {
                // 0x55AA frame: payload sits between the 20-byte header and the 8-byte trailer.
                if (data.size < 28) return null
                val payload = data.copyOfRange(20, data.size - 8)
                if (looksLikeJson(payload)) payload
                else TuyaCrypto.ecbDecrypt(TuyaCrypto.UDP_DISCOVERY_KEY, payload)
            }
            // Unframed payload: plain JSON or AES-ECB encrypted.
            else -> if (looksLikeJson(data)) data
            else TuyaCrypto.ecbDecrypt(TuyaCrypto.UDP_DISCOVERY_KEY, data)
        }
        if (!looksLikeJson(plain)) return null
        return json.parseToJsonElement(plain.toString(Charsets.UTF_8)).jsonObject
    }

    private fun decrypt6699(data: ByteArray): ByteArray {
        val h = TuyaCodec.parseHeader(data)
        val body = data.copyOfRange(h.headerLength, h.headerLength + h.payloadLength)
        val iv = body.copyOfRange(0, 12)
        val ciphertextAndTag = body.copyOfRange(12, body.size)
        val aad = data.copyOfRange(4, h.headerLength)
        val plain = TuyaCrypto.gcmDecrypt(TuyaCrypto.UDP_DISCOVERY_KEY, iv, aad, ciphertextAndTag)
        return if (looksLikeJson(plain) || plain.size <= 4) plain else plain.copyOfRange(4, plain.size)
    }

    private fun toDevice(obj: JsonObject, senderIp: String): DiscoveredDevice? {
        val id = obj["gwId"]?.jsonPrimitive?.contentOrNull
            ?: obj["devId"]?.jsonPrimitive?.contentOrNull
            ?: return null
        val ip = obj["ip"]?.jsonPrimitive?.contentOrNull ?: senderIp
        return DiscoveredDevice(
            ip = ip,
            devId = id,
            version = obj["version"]?.jsonPrimitive?.contentOrNull,
            productKey = obj["productKey"]?.jsonPrimitive?.contentOrNull,
        )
    }

    /** Send a "from":"app" solicitation on port 7000 for every broadcast address. */
    private fun sendSolicitations(socket: DatagramSocket) {
        val interfaces = NetworkInterface.getNetworkInterfaces()
        for (iface in interfaces) {
            if (!iface.isUp || iface.isLoopback) continue
            for (ifaceAddr in iface.interfaceAddresses) {
                val myIp = ifaceAddr.address.hostAddress ?: continue
                val bcast = ifaceAddr.broadcast ?: continue
                val query = buildJsonObject { put("from", "app"); put("ip", myIp) }
                    .toString().toByteArray(Charsets.UTF_8)
                val packet = TuyaCodec.pack6699(1, 0x25, query, TuyaCrypto.UDP_DISCOVERY_KEY)
                runCatching {
                    socket.send(DatagramPacket(packet, packet.size, bcast, PORT_SOLICIT))
                }
            }
        }
    }

    private fun hasPrefix(data: ByteArray, prefix: Long): Boolean =
        data.size >= 4 &&
            ((data[0].toLong() and 0xFFL) shl 24 or ((data[1].toLong() and 0xFFL) shl 16) or
                ((data[2].toLong() and 0xFFL) shl 8) or (data[3].toLong() and 0xFFL)) == prefix

    private fun looksLikeJson(data: ByteArray): Boolean =
        data.isNotEmpty() && data[0] == '{'.code.toByte()
}
