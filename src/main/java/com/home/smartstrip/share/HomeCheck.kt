/*
 * Gates whether a host can judge presence at home, and advances a pure poll state; the caller must
 * feed each step result's count and flag into the next call.
 */
package com.home.smartstrip.share

/**
 * Decides whether a host can be used to judge "at home", and steps the
 * offline/back state of the reachability poll.
 */
object HomeCheck {

    /** A private IPv4 host is only judged when it shares the known local
     *  /prefix. Null prefix ⇒ nothing to judge a private host against. */
    fun canJudge(host: String, localPrefix: String?): Boolean {
        val h = host.trim().substringAfter("://").substringBefore('/')
            .substringBefore(':').lowercase()
        if (h.isBlank()) return true          // no host configured ⇒ nothing to gate on
        val parts = h.split('.')
        val isIPv4 = parts.size == 4 && parts.all { it.toIntOrNull()?.let { n -> n in 0..255 } == true }
        if (isIPv4 && isPrivate(parts.map { it.toInt() })) {
            // A private host only counts when it lies in the known local /prefix.
            return localPrefix != null && h.startsWith("$localPrefix.")
        }
        // A public IPv4 or a dotted non-.local name is judged; anything else needs a known prefix,
        // so "nas.local" with a null prefix gives false.
        return isIPv4 || (!h.endsWith(".local") && h.contains('.')) || localPrefix != null
    }

    private fun isPrivate(o: List<Int>): Boolean =
        o[0] == 10 || (o[0] == 192 && o[1] == 168) ||
            (o[0] == 172 && o[1] in 16..31) || (o[0] == 169 && o[1] == 254)

    /** One poll tick → (fails', told', transition). "offline" fires once when
     *  failures reach [need]; "back" fires once when it is reachable again. */
    fun step(bad: Boolean, fails: Int, told: Boolean, need: Int = 2): Triple<Int, Boolean, String?> =
        when {
            // With need 2, tick one goes 0→1 silently, and tick two reaches 2 and fires offline
            // once; told then blocks repeats.
            bad && fails + 1 >= need && !told -> Triple(fails + 1, true, "offline")
            bad -> Triple(fails + 1, told, null)
            // Any good tick resets fails to 0, so failures must be consecutive to reach need.
            told -> Triple(0, false, "back")  // reconnected → clear + re-arm
            else -> Triple(0, false, null)
        }
}
