/*
 * Drives one WiZ device as a `StripDriver` that has a single outlet, "0". Each call goes through
 * `ask`, which opens a new socket for that call. `ask` sends the request up to three times,
 * listens for one second after each send, and passes the matching reply to `Wiz` to interpret.
 */
package com.home.smartstrip.driver

import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.SocketTimeoutException

import kotlinx.serialization.json.JsonObject

internal class WizDriver(host: String) : StripDriver {

    /**
     * The address is parsed once, when the driver is built. The host name is resolved again on
     * each `ask`.
     */
    private val target = Wiz.address(host)

    /** Send, wait for the reply that belongs to the question, and say so if neither comes. */
    private fun ask(message: String): String {
        var last: Throwable? = null
        DatagramSocket().use { socket ->
            socket.soTimeout = 1000
            val to = InetAddress.getByName(target.first)
            // Only a reply that names the method asked is taken as the answer to it.
            val wanted = (lenient.parseToJsonElement(message) as JsonObject).str("method")
            // Each attempt sends the request again, so a reply that was lost is retried. In the
            // worst case a call takes about three seconds.
            repeat(3) {
                try {
                    val bytes = message.toByteArray()
                    socket.send(DatagramPacket(bytes, bytes.size, to, target.second))
                    val deadline = System.currentTimeMillis() + 1000
                    // Replies that do not name the method are dropped, and listening goes on. A
                    // receive timeout ends the current attempt.
                    while (System.currentTimeMillis() < deadline) {
                        val buf = ByteArray(2048)
                        val p = DatagramPacket(buf, buf.size)
                        socket.receive(p)
                        val reply = String(p.data, 0, p.length)
                        // For example, a `getPilot` request only accepts a reply containing
                        // "getPilot" in quotes.
                        if (wanted != null && "\"$wanted\"" !in reply) continue
                        return reply
                    }
                } catch (e: SocketTimeoutException) {
                    last = e
                }
            }
        }
        // This is reached after three attempts. `last` holds the latest timeout as the cause. It
        // stays null if every window closed on unrelated replies alone.
        throw DriverException("WiZ plug at ${target.first} not responding", last)
    }

    override suspend fun outlets(): List<Outlet> = io("WiZ plug at ${target.first}") {
        listOf(Outlet(dpId = "0", on = Wiz.isOn(ask(Wiz.GET))))
    }

    /**
     * `id` is not used, because the device has just the one outlet. `confirm` throws unless the
     * reply reports success.
     */
    override suspend fun setOutlet(id: String, on: Boolean) = io("WiZ plug at ${target.first}") {
        Wiz.confirm(ask(Wiz.set(on)))
    }
}
