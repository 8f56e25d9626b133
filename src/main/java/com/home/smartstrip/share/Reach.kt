/*
 * Works on strip and camera URLs by plain string slicing. tidy normalises typed input, hostOf and
 * portOf split out the authority, and safe checks scheme and host. awayCamera matches a camera's
 * host against device addresses to pick that device's published away camera.
 */
package com.home.smartstrip.share

import java.util.Locale

/**
 * Helpers for a strip's away-from-home addresses: its far-end address is published under [AWAY],
 * its camera's under [AWAY_CAMERA]. Only a secure (https) address with a host counts as usable.
 */
object Reach {
    const val AWAY = "away"
    const val AWAY_CAMERA = "awayCamera"

    /**
     * Normalise what the user typed in the away-from-home field: trim, drop any trailing slash,
     * add “https://” when the scheme is missing. Blank input gives "".
     */
    fun tidy(typed: String): String {
        // Slashes are stripped before the blank check, so input made only of slashes gives "".
        val s = typed.trim().trimEnd('/')
        if (s.isBlank()) return ""
        return if ("://" in s) s else "https://$s"
    }

    /** An https address with a non-blank host. */
    fun safe(address: String): Boolean {
        val a = address.trim().lowercase()
        return a.startsWith("https://") && hostOf(address).isNotBlank()
    }

    /** The host of any strip URL, or "". */
    fun hostOf(address: String): String = address.trim()
        .substringAfter("://")
        .substringBefore('/')
        .substringAfter('@')
        .substringBefore(':')
        .lowercase()

    /** The port of any strip URL, defaulted by scheme. */
    fun portOf(address: String): Int {
        val authority = address.trim().substringAfter("://").substringBefore('/').substringAfter('@')
        return authority.substringAfter(':', "").toIntOrNull()
            ?: when (address.trim().substringBefore("://", "http").lowercase()) {
                "https" -> 443
                "rtsp" -> 554
                else -> 80
            }
    }

    /**
     * The away camera of the first device whose address shares [cameraUrl]'s host and whose
     * [AWAY_CAMERA] entry is [safe], or null.
     */
    fun awayCamera(cameraUrl: String, devices: List<Pair<String, Map<String, String>>>): String? {
        val host = hostOf(cameraUrl)
        // Stops a hostless camera URL from matching hostless device addresses.
        if (host.isBlank()) return null
        // Devices are tried in list order, and the stored value is returned untrimmed.
        return devices.firstOrNull { (home, p) -> hostOf(home) == host && safe(p[AWAY_CAMERA].orEmpty()) }
            ?.second?.get(AWAY_CAMERA)
    }
}
