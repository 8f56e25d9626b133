package com.home.smartstrip.driver

import java.net.ServerSocket
import java.net.Socket
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.runBlocking

class SonoffDriverTest {
    @Test
    fun aSonoffDiyDeviceListsAndSwitchesItsOutlets() = runBlocking {
        val port = ServerSocket(0).use { it.localPort }
        val device = ProcessBuilder("python3", "stubs/httpdevice.py", "$port", "4").redirectErrorStream(true).start()
        try {
            val until = System.currentTimeMillis() + 5_000
            while (runCatching { Socket("127.0.0.1", port).close() }.isFailure && System.currentTimeMillis() < until) Thread.sleep(50)
            val d = Drivers.create("sonoffdiy", "127.0.0.1:$port", emptyMap())
            assertEquals(listOf("0", "1", "2", "3"), d.outlets().map { it.dpId })
            d.setOutlet("2", true)
            assertEquals(listOf(false, false, true, false), d.outlets().map { it.on })
            assertEquals("The Sonoff refused (error 422)", kotlin.runCatching { d.setOutlet("9", true) }.exceptionOrNull()?.message)
        } finally {
            device.destroy()
        }
    }
}
