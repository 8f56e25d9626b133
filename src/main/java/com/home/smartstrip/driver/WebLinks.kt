/*
 * Splits configuration text into links. It skips blank lines, lines starting with '#', and lines
 * whose on or off address does not begin with "http".
 */
package com.home.smartstrip.driver

/**
 * Parsing for the web-address switch. One line per outlet:
 *
 *     name | on-address | off-address | status-address | word-for-on
 *
 * The last two are optional.
 */
object WebLinks {

    data class Link(val name: String, val on: String, val off: String, val status: String?, val onText: String)

    fun parse(text: String): List<Link> = text.lines().map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }.mapNotNull { line ->
        val parts = line.split('|').map { it.trim() }
        if (parts.size < 3 || !parts[1].startsWith("http") || !parts[2].startsWith("http")) return@mapNotNull null
        // A blank name becomes "Outlet". A fourth field not starting with "http" gives no status
        // address, and a missing or blank fifth field falls back to "on".
        Link(
            name = if (parts[0].isBlank()) "Outlet" else parts[0],
            on = parts[1],
            off = parts[2],
            status = parts.getOrNull(3)?.takeIf { it.startsWith("http") },
            onText = parts.getOrNull(4)?.takeIf { it.isNotBlank() } ?: "on",
        )
    }

    /** Whether an appliance's reply says its outlet is on, ignoring case. */
    fun saysOn(reply: String, onText: String): Boolean = reply.contains(onText, ignoreCase = true)
}
