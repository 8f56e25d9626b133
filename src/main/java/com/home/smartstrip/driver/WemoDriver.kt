/*
 * Controls one socket by posting SOAP requests to it and reading state and name from the XML
 * replies. Each request tries the remembered port first and then the fixed list. All calls share
 * that learnt port, so the first request that gets an answer decides where later requests go.
 */
package com.home.smartstrip.driver

import java.net.ConnectException
import java.net.SocketTimeoutException

/** One Wemo socket. */
class WemoDriver(private val host: String) : StripDriver {

    /** Remembered once the plug has answered, so later calls go straight there. */
    private var port: Int? = null

    /** Probes the known ports, starting with the one that last answered. */
    private fun call(name: String, inner: String = ""): String {
        // distinct() stops the remembered port from being tried twice.
        val ports = (listOfNotNull(port) + Wemo.PORTS).distinct()
        var lastError: Exception? = null
        for (p in ports) {
            var attempt = 0
            // Each port gets up to three attempts, waiting 250, 500 and 750 ms. Only errors other
            // than refused connections and timeouts are retried.
            while (++attempt < 4) {
                try {
                    val reply = Http.post("http://$host:$p/upnp/control/basicevent1",
                        Wemo.envelope(name, inner), mapOf(
                            "SOAPACTION" to Wemo.action(name),
                            "Connection" to "close",
                        ), "text/xml; charset=\"utf-8\"", 3000)
                    port = p
                    return reply     // next time, go straight to the port we've learnt
                } catch (e: ConnectException) {
                    // A refused connection is kept only when nothing failed before it, so any
                    // other error takes precedence when thrown.
                    lastError = lastError ?: e
                    break                 // nothing is listening there: try the next one
                } catch (e: Exception) {
                    lastError = e
                    if (e is SocketTimeoutException) break   // the plug hasn't answered
                    Thread.sleep(250L * attempt)
                }
            }
        }
        throw lastError ?: DriverException("Wemo at $host not responding")
    }

    override suspend fun outlets() = io("Wemo at $host") {
        val state = Wemo.tag(call("GetBinaryState"), "BinaryState") ?: throw DriverException("Unexpected reply from the Wemo")
        // A failed name lookup does not fail the read, and the outlet is then listed without a
        // name.
        val name = runCatching { Wemo.tag(call("GetFriendlyName"), "FriendlyName") }.getOrNull()
        listOf(Outlet("0", Wemo.isOn(state), name?.takeIf { it.isNotBlank() }))
    }

    override suspend fun setOutlet(id: String, on: Boolean) = io("Wemo at $host") {
        call("SetBinaryState", "<BinaryState>${if (on) 1 else 0}</BinaryState>")
        Unit
    }
}
