/*
 * Reads and writes a Saved as JSON in state.json under the data directory. load falls back to a
 * fresh Saved with a new id and saves it at once, moving an unreadable state.json aside first. save
 * writes a temporary file, restricts it to the owner and moves it over the old one.
 */
package com.quatavel.tankbridge

import com.home.smartstrip.share.Wire

import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.nio.file.attribute.PosixFilePermissions

import kotlinx.serialization.encodeToString

// Keeps the bridge's state in a JSON file inside the data directory.
class Store(private val dir: File) {

    private val file = File(dir, "state.json")

    /**
     * Any failure, including a corrupt file, starts over; the unreadable file is kept as
     * state.json.unreadable-<time> with its household and members.
     */
    fun load(): Saved = runCatching {
        Wire.json.decodeFromString<Saved>(file.readText())
    }.getOrElse {
        // First run or unreadable file: start over with a new identity.
        if (file.exists()) Files.move(file.toPath(), File(dir, "state.json.unreadable-${System.currentTimeMillis()}").toPath())
        Saved(instanceId = Wire.newId()).also(::save)
    }

    @Synchronized
    fun save(s: Saved) {
        dir.mkdirs()
        val tmp = File(dir, "state.json.new")
        tmp.writeText(Wire.json.encodeToString(s))
        // Best effort: not every file system has POSIX permissions.
        runCatching { Files.setPosixFilePermissions(tmp.toPath(), PosixFilePermissions.fromString("rw-------")) }
        // Writing to another file first means a failed write leaves state.json untouched.
        Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING)
    }

    companion object {
        // Per-user configuration directory for the bridge's state.
        fun defaultDir(): File {
            val home = System.getProperty("user.home")
            val windows = System.getenv("APPDATA")
            return when {
                // Windows without APPDATA falls through to the XDG-style path.
                System.getProperty("os.name").startsWith("Windows", ignoreCase = true) && windows != null ->
                    File(windows, "Tankside Bridge")
                else ->
                    File("${System.getenv("XDG_CONFIG_HOME") ?: "$home/.config"}", "tankside-bridge")
            }
        }
    }
}
