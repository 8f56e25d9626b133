/*
 * The shared wire format: the JSON settings every message uses, ids and pairing codes, the keys
 * and AES-GCM boxes that seal household traffic, length-prefixed TCP frames, the UDP ask and its
 * Hello answer, and the local network prefix and broadcast addresses. The system property
 * `tankside.lan` (for example `127.0.0.`) sets the prefix; without it the first site-local IPv4
 * interface gives it.
 */
package com.home.smartstrip.share

import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException
import java.net.Inet4Address
import java.net.InetAddress
import java.net.InterfaceAddress
import java.net.NetworkInterface
import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

object Wire {
    val json = Json { ignoreUnknownKeys = true; encodeDefaults = true; isLenient = true }

    private val random = SecureRandom()
    private const val ASK = "tankside?"
    private const val HERE = "tankside!"

    /** 16 random hex digits. */
    fun newId(): String = ByteArray(8).also(random::nextBytes).joinToString("") { "%02x".format(it) }

    /** An eight-digit pairing code. */
    fun newCode(): String = (1..8).map { random.nextInt(10) }.joinToString("")

    /** The code as it is shown to be typed: two groups of four. */
    fun showCode(code: String): String = code.chunked(4).joinToString(" ")

    private fun sha(text: String) = MessageDigest.getInstance("SHA-256").digest(text.toByteArray())

    /** The key a code seals its pairing exchange with; spaces typed with the code do not count. */
    fun codeKey(code: String): ByteArray = sha("tankside-pair:" + code.filter { !it.isWhitespace() })

    fun keyBytes(h: Household): ByteArray = sha("tankside-household:" + h.key)

    /** Eight bytes that name a household without giving its key away. */
    fun tag(householdId: String): ByteArray = sha("tankside-tag:$householdId").copyOf(8)

    /** AES-256-GCM: a fresh 12-byte nonce, then the cipher text with its tag. */
    fun seal(key: ByteArray, plain: ByteArray): ByteArray {
        val nonce = ByteArray(12).also(random::nextBytes)
        val c = Cipher.getInstance("AES/GCM/NoPadding")
        c.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, nonce))
        return nonce + c.doFinal(plain)
    }

    /** The plain bytes of a box sealed with [key], or null when it does not open. */
    fun open(key: ByteArray, sealed: ByteArray): ByteArray? = runCatching {
        val c = Cipher.getInstance("AES/GCM/NoPadding")
        c.init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, sealed, 0, 12))
        c.doFinal(sealed, 12, sealed.size - 12)
    }.getOrNull()

    fun writeFrame(out: DataOutputStream, frame: ByteArray) {
        out.writeInt(frame.size)
        out.write(frame)
        out.flush()
    }

    fun readFrame(input: DataInputStream): ByteArray {
        val size = input.readInt()
        if (size !in 1..8_000_000) throw IOException("Bad frame size $size")
        return ByteArray(size).also(input::readFully)
    }

    fun ask(): ByteArray = ASK.toByteArray()
    fun isAsk(msg: String): Boolean = msg.trim() == ASK
    fun here(hello: Hello): ByteArray = (HERE + json.encodeToString(hello)).toByteArray()
    fun parseHere(msg: String): Hello? =
        if (!msg.startsWith(HERE)) null
        else runCatching { json.decodeFromString<Hello>(msg.removePrefix(HERE)) }.getOrNull()

    /** The first three parts of this computer's IPv4 address with a trailing dot, e.g. `192.168.1.`. */
    fun localPrefix(): String? {
        System.getProperty("tankside.lan")?.takeIf { it.isNotBlank() }?.let { return it.trimEnd('.') + "." }
        return ownAddress()?.hostAddress?.substringBeforeLast('.')?.plus(".")
    }

    /** Where a UDP ask is sent: the local network's broadcast address. */
    fun broadcastAddresses(): List<InetAddress> {
        System.getProperty("tankside.lan")?.takeIf { it.isNotBlank() }
            ?.let { return listOf(InetAddress.getByName(localPrefix() + "255")) }
        return interfaceAddresses().mapNotNull { it.broadcast }
            .ifEmpty { listOf(InetAddress.getByName("255.255.255.255")) }
    }

    private fun ownAddress(): InetAddress? =
        interfaceAddresses().map { it.address }.firstOrNull { it is Inet4Address && it.isSiteLocalAddress }

    /** The addresses of the interfaces that are up, loopback left out. */
    private fun interfaceAddresses(): List<InterfaceAddress> = runCatching {
        NetworkInterface.getNetworkInterfaces().toList().filter { it.isUp && !it.isLoopback }.flatMap { it.interfaceAddresses }
    }.getOrDefault(emptyList())
}
