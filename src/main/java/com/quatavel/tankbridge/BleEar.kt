/*
 * Collects Bluetooth advertisements and keeps the newest parsed reading for each device address. A
 * single daemon thread starts a platform listener process and reads its output line by line. On
 * Windows, each line is parsed by windowsLine. Elsewhere, lines go to BluetoothctlReader. Both
 * paths feed heard, which stores into the shared readings map that fresh reads from other threads.
 * stop ends the loop and kills the child process.
 */
package com.quatavel.tankbridge

import com.home.smartstrip.sensor.Adv
import com.home.smartstrip.sensor.Measurement
import com.home.smartstrip.sensor.SensorParsers
import java.util.concurrent.ConcurrentHashMap
import kotlin.concurrent.thread

/**
 * Listens for Bluetooth advertisements from sensors and remembers the latest reading of each
 * address. On Windows a PowerShell watcher reports the advertisements; elsewhere `bluetoothctl`
 * is driven. Failures are reported once and the listener is restarted after a minute.
 */
class BleEar(private val log: (String) -> Unit = {}, private val linuxTool: List<String> = listOf("bluetoothctl")) {
    // Keys are upper-cased addresses, and values pair a reading with the epoch milliseconds when
    // it was stored. The listener thread writes and callers read concurrently, hence the
    // concurrent map.
    val readings = ConcurrentHashMap<String, Pair<Measurement, Long>>()
    // Volatile so that a stop from another thread is seen by the listener loop and the line
    // callbacks.
    @Volatile private var running = false
    @Volatile private var process: Process? = null

    /**
     * The most recent reading heard for `address` within the last 10 minutes, or `null` when
     * nothing that fresh has been heard.
     */
    fun fresh(address: String, now: Long = System.currentTimeMillis()): Measurement? {
        // The age test is strict: a reading stored at 1,000 is still returned at 600,999 but not
        // at 601,000.
        val (m, at) = readings[address.uppercase()] ?: return null
        return if (now - at < 600_000) m else null
    }

    /**
     * Records a sighting. Temperature, humidity or battery missing from this advertisement are
     * taken from the previous reading of the same address if it was heard within 10 minutes.
     */
    fun heard(address: String, adv: Adv, now: Long = System.currentTimeMillis()) {
        val m = SensorParsers.parse(adv) ?: return
        // Only fills gaps in the new reading; a stale or absent previous entry contributes
        // nothing.
        val old = readings[address.uppercase()]?.takeIf { now - it.second < 600_000 }?.first
        readings[address.uppercase()] = m.copy(
            tempC = m.tempC ?: old?.tempC,
            humidity = m.humidity ?: old?.humidity,
            battery = m.battery ?: old?.battery,
        ) to now
    }

    fun start() {
        if (running) return
        running = true
        // The template turns a missing property into the text "null", so the check is false
        // instead of throwing.
        val windows = "${System.getProperty("os.name")}".lowercase().startsWith("windows")
        thread(isDaemon = true, name = "tank-ble") {
            // Local to the thread, so the failure message is logged at most once however often the
            // listener fails.
            var told = false
            while (running) {
                // A listener returns when its child process's output ends, and the loop then waits
                // and starts it again.
                try { if (windows) listenWindows() else listenLinux() } catch (e: Exception) {
                    if (!told) { told = true; log("Bluetooth sensors cannot be heard on this computer (${e.message ?: "no Bluetooth"}). Network sensors still work.") }
                }
                // runCatching swallows an interrupt, so the loop only ends through running.
                if (running) runCatching { Thread.sleep(60_000) }
            }
        }
    }

    // Destroying the process ends its output stream, which lets the blocked read in the listener
    // return.
    fun stop() { running = false; process?.destroy() }

    private fun listenLinux() {
        // Error output is merged so it is drained by the same reader.
        val p = ProcessBuilder(linuxTool).redirectErrorStream(true).start()
        process = p
        // Report repeated advertisements of the same device, then start scanning.
        p.outputStream.write("menu scan\nduplicate-data on\nback\nscan on\n".toByteArray())
        p.outputStream.flush()
        val reader = BluetoothctlReader { address, adv -> heard(address, adv) }
        p.inputStream.bufferedReader().forEachLine {
            // Returning from the lambda skips only this line; reading continues until the stream
            // closes.
            if (!running) return@forEachLine  // ignore output once stopped
            reader.line(it)
        }
        p.waitFor()
    }

    private fun listenWindows() {
        val p = ProcessBuilder("powershell.exe", "-NoProfile", "-NonInteractive", "-ExecutionPolicy", "Bypass", "-Command", WINDOWS_SCRIPT).redirectErrorStream(true).start()
        process = p
        // The script reads no input, so stdin is closed at once.
        p.outputStream.close()
        // Lines not in the ADV format, such as merged PowerShell errors, give null and are
        // dropped.
        p.inputStream.bufferedReader().forEachLine { line -> if (running) windowsLine(line)?.let { (mac, adv) -> heard(mac, adv) } }
        p.waitFor()
    }

    companion object {
        /**
         * Prints one line per advertisement: ADV, a colon-separated address, the name with spaces
         * as underscores or -, and comma-joined M:company:hex and S:uuid:hex fields. The final
         * loop keeps the process alive.
         */
        val WINDOWS_SCRIPT = """
Add-Type -AssemblyName System.Runtime.WindowsRuntime
${'$'}null = [Windows.Devices.Bluetooth.Advertisement.BluetoothLEAdvertisementWatcher,Windows.Devices.Bluetooth,ContentType=WindowsRuntime]
${'$'}w = New-Object Windows.Devices.Bluetooth.Advertisement.BluetoothLEAdvertisementWatcher
${'$'}w.ScanningMode = [Windows.Devices.Bluetooth.Advertisement.BluetoothLEScanningMode]::Active
Register-ObjectEvent -InputObject ${'$'}w -EventName Received -Action {
  try {
    ${'$'}a = ${'$'}EventArgs.Advertisement
    ${'$'}mac = (('{0:X12}' -f ${'$'}EventArgs.BluetoothAddress) -replace '(..)(?=.)','${'$'}1:')
    ${'$'}name = if (${'$'}a.LocalName) { ${'$'}a.LocalName -replace ' ','_' } else { '-' }
    ${'$'}out = @()
    foreach (${'$'}m in ${'$'}a.ManufacturerData) {
      ${'$'}b = [System.Runtime.InteropServices.WindowsRuntime.WindowsRuntimeBufferExtensions]::ToArray(${'$'}m.Data)
      ${'$'}out += ('M:{0:x4}:{1}' -f ${'$'}m.CompanyId, (-join (${'$'}b | ForEach-Object { '{0:x2}' -f ${'$'}_ })))
    }
    foreach (${'$'}s in ${'$'}a.DataSections) {
      if (${'$'}s.DataType -eq 0x16) {
        ${'$'}b = [System.Runtime.InteropServices.WindowsRuntime.WindowsRuntimeBufferExtensions]::ToArray(${'$'}s.Data)
        if (${'$'}b.Length -ge 2) { ${'$'}out += ('S:{0:x2}{1:x2}:{2}' -f ${'$'}b[1], ${'$'}b[0], (-join (${'$'}b[2..(${'$'}b.Length-1)] | ForEach-Object { '{0:x2}' -f ${'$'}_ }))) }
      }
    }
    if (${'$'}out.Count -gt 0) { [Console]::Out.WriteLine('ADV ' + ${'$'}mac + ' ' + ${'$'}name + ' ' + (${'$'}out -join ',')) }
  } catch {}
} | Out-Null
${'$'}w.Start()
while (${'$'}true) { Start-Sleep -Seconds 5 }
""".trimIndent()

        /**
         * Example: "ADV aa:bb:cc:dd:ee:ff Tag M:0499:0102" gives address AA:BB:CC:DD:EE:FF,
         * makers[0x0499]=[01,02] and raw [99,04,01,02].
         */
        fun windowsLine(line: String): Pair<String, Adv>? {
            val parts = line.trim().split(' ')
            if (parts.size < 3 || parts[0] != "ADV") return null
            val makers = HashMap<Int, ByteArray>()
            val services = HashMap<Int, ByteArray>()
            // Pairs that are not valid hex are dropped rather than failing the line.
            fun hex(s: String) = s.chunked(2).mapNotNull { it.toIntOrNull(16)?.toByte() }.toByteArray()
            val raw = ArrayList<ByteArray>()
            parts.drop(3).flatMap { it.split(',') }.forEach { f ->
                val p = f.split(':'); if (p.size != 3) return@forEach; val k = p[1].toIntOrNull(16) ?: return@forEach
                // raw puts the company id first, low byte before high, ahead of the data.
                if (p[0] == "M") { makers[k] = hex(p[2]); raw += byteArrayOf(k.toByte(), (k shr 8).toByte()) + hex(p[2]) }
                if (p[0] == "S") services[k] = hex(p[2])
            }
            return parts[1].uppercase() to Adv(parts[2].takeIf { it != "-" }, services, makers, raw)
        }
    }
}
