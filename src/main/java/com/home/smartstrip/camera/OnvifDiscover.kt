/*
 * Finds cameras by sending a probe datagram to the multicast group on port 3702 and reading
 * replies until the listen deadline passes or the producer's scope is cancelled. Each reply is
 * parsed into an OnvifCamera, and every camera that parses is sent to the channel once per IP
 * address, keyed by the address the reply came from.
 */
package com.home.smartstrip.camera

import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.SocketTimeoutException
import kotlinx.coroutines.isActive
import kotlinx.coroutines.channels.ProducerScope

/**
 * Find ONVIF cameras on the LAN.
 *
 * Sends a WS-Discovery Probe to the multicast group over UDP and parses the
 * ProbeMatch replies.
 *
 * Emits each distinct camera as it responds; closes when the listen window
 * elapses or the collector cancels.
 */
suspend fun ProducerScope<OnvifCamera>.discover(listenMs: Long) {
    val socket = DatagramSocket()
    socket.use {
        // Each receive waits at most 500 ms, so the loop rechecks the deadline and cancellation at
        // least that often.
        it.soTimeout = 500
        val probe = Onvif.probeMessage().toByteArray()
        val group = InetAddress.getByName("239.255.255.250")
        val seen = mutableSetOf<String>()

        val window = System.currentTimeMillis() + listenMs
        // Starting at zero makes the first pass send a probe immediately.
        var lastProbe = 0L
        val buf = ByteArray(16384)
        while (isActive && System.currentTimeMillis() < window) {
            // Re-send the probe every 1.5 s while listening.
            if (System.currentTimeMillis() >= lastProbe) {
                // A failed send is ignored, and the next attempt is still scheduled 1.5 s later.
                runCatching {
                    it.send(DatagramPacket(probe, probe.size, group, 3702))
                }
                lastProbe = System.currentTimeMillis() + 1500
            }

            val packet = DatagramPacket(buf, buf.size)
            try {
                it.receive(packet)
            } catch (_: SocketTimeoutException) {
                continue
            }

            val ip = packet.address.hostAddress ?: continue
            val xml = String(packet.data, 0, packet.length)
            val cam = Onvif.parseProbeMatch(xml, ip) ?: continue
            // Replies to repeated probes arrive again from the same camera, so only the first
            // reply per IP is emitted.
            if (seen.add(cam.ip)) send(cam)
        }
    }
}
