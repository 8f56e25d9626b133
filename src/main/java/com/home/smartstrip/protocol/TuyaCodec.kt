/*
 * Frames of the Tuya LAN protocol. A 0x55AA frame is prefix, sequence, command and length, then an
 * optional return code, the payload, a CRC32 (or an HMAC-SHA256 under the session key) and the
 * 0xAA55 suffix. A 0x6699 frame (3.5) is prefix, two reserved bytes, sequence, command and length,
 * then a 12-byte IV, the AES-GCM cipher text with its tag (the header after the prefix is the
 * associated data) and the 0x9966 suffix.
 */
package com.home.smartstrip.protocol

import java.nio.ByteBuffer
import java.security.SecureRandom
import java.util.zip.CRC32

object TuyaCodec {
    private const val PREFIX_55AA = 0x000055AAL
    private const val PREFIX_6699 = 0x00006699L
    private val random = SecureRandom()

    fun pack55aa(seq: Long, cmd: Int, payload: ByteArray, hmacKey: ByteArray? = null): ByteArray {
        val check = if (hmacKey != null) 32 else 4
        val head = ByteBuffer.allocate(16).putInt(PREFIX_55AA.toInt()).putInt(seq.toInt()).putInt(cmd)
            .putInt(payload.size + check + 4).array() + payload
        val sum = if (hmacKey != null) TuyaCrypto.hmacSha256(hmacKey, head)
        else ByteBuffer.allocate(4).putInt(crc(head).toInt()).array()
        return head + sum + byteArrayOf(0, 0, 0xAA.toByte(), 0x55)
    }

    fun pack6699(seq: Long, cmd: Int, payload: ByteArray, key: ByteArray): ByteArray {
        val header = ByteBuffer.allocate(18).putInt(PREFIX_6699.toInt()).putShort(0).putInt(seq.toInt()).putInt(cmd)
            .putInt(12 + payload.size + 16).array()
        val iv = ByteArray(12).also(random::nextBytes)
        val sealed = TuyaCrypto.gcmEncrypt(key, iv, header.copyOfRange(4, 18), payload)
        return header + iv + sealed + byteArrayOf(0, 0, 0x99.toByte(), 0x66)
    }

    /** Reads a 55AA (16-byte) or 6699 (18-byte) header. */
    fun parseHeader(data: ByteArray): FrameHeader {
        if (data.size < 16) throw TuyaProtocolException("Short frame header")
        val b = ByteBuffer.wrap(data)
        val prefix = b.int.toLong() and 0xFFFFFFFFL
        return when (prefix) {
            PREFIX_55AA -> {
                val seq = b.int.toLong() and 0xFFFFFFFFL
                val cmd = b.int
                val len = b.int
                if (len !in 8..1_000_000) throw TuyaProtocolException("Bad frame length $len")
                FrameHeader(prefix, seq, cmd, len, 16 + len, 16)
            }
            PREFIX_6699 -> {
                if (data.size < 18) throw TuyaProtocolException("Short frame header")
                b.short
                val seq = b.int.toLong() and 0xFFFFFFFFL
                val cmd = b.int
                val len = b.int
                if (len !in 28..1_000_000) throw TuyaProtocolException("Bad frame length $len")
                FrameHeader(prefix, seq, cmd, len, 18 + len + 4, 18)
            }
            else -> throw TuyaProtocolException("Not a Tuya frame (prefix %08x)".format(prefix))
        }
    }

    /** Splits a whole frame; [key] checks the HMAC of a 55AA frame, or opens a 6699 one. */
    fun unpack(frame: ByteArray, key: ByteArray?, header: FrameHeader = parseHeader(frame)): TuyaFrame {
        if (frame.size < header.totalLength) throw TuyaProtocolException("Short frame")
        if (header.prefix == PREFIX_6699) {
            val body = frame.copyOfRange(18, 18 + header.payloadLength)
            val plain = runCatching {
                TuyaCrypto.gcmDecrypt(key ?: throw TuyaProtocolException("No key"), body.copyOf(12),
                    frame.copyOfRange(4, 18), body.copyOfRange(12, body.size))
            }.getOrNull() ?: return TuyaFrame(header.seq, header.cmd, null, ByteArray(0), false)
            val (code, payload) = retcode(plain)
            return TuyaFrame(header.seq, header.cmd, code, payload, true)
        }
        val check = if (key != null) 32 else 4
        val end = header.totalLength - 4 - check
        if (end < 16) throw TuyaProtocolException("Short frame")
        val signed = frame.copyOfRange(0, end)
        val sum = frame.copyOfRange(end, end + check)
        val good = if (key != null) TuyaCrypto.hmacSha256(key, signed).contentEquals(sum)
        else ByteBuffer.wrap(sum).int.toLong() and 0xFFFFFFFFL == crc(signed)
        val (code, payload) = retcode(signed.copyOfRange(16, signed.size))
        return TuyaFrame(header.seq, header.cmd, code, payload, good)
    }

    /** Device frames start with a 4-byte return code; one whose first three bytes are not zero is payload. */
    private fun retcode(p: ByteArray): Pair<Int?, ByteArray> =
        if (p.size >= 4 && p[0].toInt() == 0 && p[1].toInt() == 0 && p[2].toInt() == 0)
            (p[3].toInt() and 0xFF) to p.copyOfRange(4, p.size)
        else null to p

    private fun crc(data: ByteArray): Long = CRC32().apply { update(data) }.value
}
