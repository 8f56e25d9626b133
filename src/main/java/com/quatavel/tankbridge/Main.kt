/*
 * Takes the data directory from --data= or the per-user default, exits if another process holds
 * its lock file, then starts a Bridge over a Store of that directory. Headless runs print the
 * code, reprint it on each change and then block forever; otherwise autostart is set up and the
 * window opens.
 */
package com.quatavel.tankbridge

import com.home.smartstrip.share.Wire

import java.awt.GraphicsEnvironment
import java.io.File
import java.io.RandomAccessFile

import javax.swing.JOptionPane

/** Keeps the lock reachable after main returns to the window, so it is not collected and freed. */
private var held: java.nio.channels.FileLock? = null

fun main(args: Array<String>) {
    val dir = args.firstOrNull { it.startsWith("--data=") }?.removePrefix("--data=")
        ?.let(::File) ?: Store.defaultDir()
    dir.mkdirs()
    // The lock is never released, so it lasts as long as the process. A lock held elsewhere gives
    // null and an error becomes null, and both are read as already running.
    val lock = runCatching {
        RandomAccessFile(File(dir, "lock"), "rw").channel.tryLock()
    }.getOrNull()
    if (lock == null) {
        System.err.println("Tankside Bridge is already running.")
        return
    }
    held = lock
    val bridge = Bridge(Store(dir))
    val headless = args.contains("--headless") || GraphicsEnvironment.isHeadless()
    try {
        bridge.start()
    } catch (e: Exception) {
        System.err.println("Could not start: ${e.message}")
        if (!headless) JOptionPane.showMessageDialog(null, "Tankside Bridge could not start: ${e.message}")
        return
    }
    // Register to run at login; failures here are ignored.
    if (!headless) runCatching { startWithComputer(dir) }
    if (headless) {
        bridge.code?.let { println("Add this computer in the Tankside app with the code:  ${Wire.showCode(it)}") }
        // Print the code again whenever it changes.
        var shown = bridge.code
        // shown is updated here so that each distinct non-null code prints only once.
        bridge.onChange {
            val code = bridge.code
            if (code != null && code != shown) {
                shown = code
                println("New code:  ${Wire.showCode(code)}")
            }
        }
        // A thread joining itself never returns, which keeps the process alive.
        Thread.currentThread().join()
    } else {
        BridgeWindow(bridge).open(args.contains("--background"))
    }
}

// Writes a Linux autostart entry for the packaged launcher; a marker file keeps
// it from being written more than once.
private fun startWithComputer(dir: File) {
    // The marker is written after the entry, so a failed write is tried again at the next start.
    if (!System.getProperty("os.name").startsWith("Linux", ignoreCase = true)) return
    val launcher = System.getProperty("jpackage.app-path") ?: return
    val done = File(dir, "autostart-set")
    if (done.exists()) return

    val config = System.getenv("XDG_CONFIG_HOME") ?: "${System.getProperty("user.home")}/.config"
    val entry = File("$config/autostart/tankside-bridge.desktop")
    entry.parentFile.mkdirs()
    // --background: start without showing the window.
    entry.writeText(
        """
        [Desktop Entry]
        Type=Application
        Name=Tankside Bridge
        Comment=Keeps aquarium schedules running
        Exec="$launcher" --background
        X-GNOME-Autostart-enabled=true
        """.trimIndent() + "\n",
    )
    done.writeText("1")
}
