/*
 * Discovers WiZ devices by sending the registration message from one socket to every given
 * broadcast address. It then gathers replies until `waitMs` runs out. A reply counts only when
 * `Wiz.mac` finds a mac in it. Devices are keyed by the sender's ip:port, so repeated answers give
 * one entry each. `kind` sends `getSystemConfig` to a single host to label it. Both functions
 * swallow failures: `find` returns what it has gathered so far, and `kind` returns "device".
 */
package com.home.smartstrip.driver

import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.SocketTimeoutException

/**
 * Finds the WiZ plugs by shouting: a UDP broadcast to each given address, and every
 * reply that names a mac is one of them.
 *
 * Blocks for [waitMs]; run it off the main thread.
 */
internal object WizDiscovery {

    /**
     * The port defaults to `Wiz.PORT`, but `find` always fills in the port the reply came from.
     */
    data class Found(val ip: String, val mac: String, val port: Int = Wiz.PORT)

    fun find(broadcastAddresses: List<String>, waitMs: Long = 3000): List<Found> {
        val seen = linkedMapOf<String, Found>()
        /**
         * Any failure, such as the socket not opening, ends the search. Devices already in `seen`
         * are still returned.
         */
        runCatching {
            DatagramSocket().use { socket ->
                socket.broadcast = true
                val msg = Wiz.REGISTER.toByteArray()
                val start = System.currentTimeMillis()
                val deadline = start + waitMs
                var shouted = 0
                while (System.currentTimeMillis() < deadline) {
                    // Shout now, and once more a second in.
                    if (shouted < 2 && System.currentTimeMillis() - start >= shouted * 1000L) {
                        // The check sends when `shouted` is 0, right away, and again when it is 1,
                        // after 1000 ms. With the default wait of 3000 ms that makes two rounds. A
                        // wait under 1000 ms gets only one round.
                        broadcastAddresses.forEach { host ->
                            val (dest, port) = Wiz.address(host)
                            // A send that fails for one address, for example because it does not
                            // resolve, is skipped so that the other addresses are still reached.
                            runCatching {
                                socket.send(DatagramPacket(msg, msg.size, InetAddress.getByName(dest), port))
                            }
                        }
                        shouted += 1
                    }
                    // The timeout is clamped to between 1 and 1000 ms, so the loop wakes at least
                    // once a second to check the second round and the deadline. For example, 2500
                    // ms left gives 1000, and 300 ms left gives 300. The lower bound of 1 matters
                    // because a timeout of 0 would block forever.
                    socket.soTimeout = (deadline - System.currentTimeMillis()).coerceIn(1, 1000).toInt()
                    val buf = ByteArray(2048)
                    val p = DatagramPacket(buf, buf.size)
                    try {
                        socket.receive(p)
                    } catch (_: SocketTimeoutException) {
                        // A timeout only sends the loop back to recheck the deadline and the
                        // rounds.
                        continue
                    }
                    val mac = Wiz.mac(String(p.data, 0, p.length)) ?: continue
                    val ip = p.address.hostAddress ?: continue
                    // `getOrPut` keeps the mac from the first reply for each ip:port. Later
                    // replies from the same sender are dropped.
                    seen.getOrPut("$ip:${p.port}") { Found(ip, mac, p.port) }
                }
            }
        }
        /**
         * The linked map keeps devices in the order their first reply arrived.
         */
        return seen.values.toList()
    }

    /**
     * What is at [host]: "plug" when its system config mentions a socket, "light"
     * otherwise, and "device" when it does not answer.
     */
    fun kind(host: String): String = runCatching {
        val (ip, port) = Wiz.address(host)
        DatagramSocket().use { socket ->
            socket.soTimeout = 1000
            val msg = """{"method":"getSystemConfig","params":{}}""".toByteArray()
            socket.send(DatagramPacket(msg, msg.size, InetAddress.getByName(ip), port))
            val buf = ByteArray(2048)
            val p = DatagramPacket(buf, buf.size)
            // If no reply comes within 1000 ms, the timeout falls through to `getOrDefault`, and
            // the result is "device".
            socket.receive(p)
            // Only the single reply received is checked, and "socket" in any letter case counts.
            if (String(p.data, 0, p.length).contains("SOCKET", ignoreCase = true)) "plug" else "light"
        }
    }.getOrDefault("device")
}
