/*
 * Drives a Shelly relay device over its local HTTP API, choosing between two request shapes by a
 * generation number read once from /shelly and cached in gen. Reads go through getJson and Gen2
 * commands through rpc; both choose digest or Basic authentication via gen2Auth, which depends on
 * gen, so each public entry point calls generation() before anything else. outlets and setOutlet
 * read and switch relays, while the scheduler replaces the rules held on the device. store returns
 * a memo string that the caller passes back on the next call, so it knows which jobs or relays it
 * wrote last time.
 */
package com.home.smartstrip.driver

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * Shelly's local HTTP API. The two generations answer on different
 * endpoints, so one driver covers both, and the parser tells them apart.
 *
 * Scheduling is `Schedule.Create` on Gen2 and the relay's `schedule_rules`
 * setting on Gen1; either way the rules are stored on the device itself.
 */
class ShellyDriver(
    host: String,
    private val user: String,
    private val pass: String,
) : StripDriver {

    private val base = Http.baseUrl(host)

    /** null until discovered; 1 = Gen1, 2+ = a Gen2 API. */
    private var gen: Int? = null

    /** Gen1 sends an Authorization header; Gen2 uses digest (below). */
    private fun getHeaders(): Map<String, String> =
        if (pass.isNotBlank()) mapOf("Authorization" to Http.basicAuth(user.ifBlank { "admin" }, pass))
        else emptyMap()

    /**
     * While gen is still null it counts as 1, so the /shelly discovery call and any read before it
     * go out with the Basic header.
     */
    private fun getJson(path: String): JsonObject = lenient.parseToJsonElement(
        // A Gen2 with a password is digest-authenticated as "admin";
        // everything else goes out as a plain GET with the Basic header.
        if (gen2Auth()) Http.digestSend("GET", base + path, null, "admin", pass)
        else Http.get(base + path, getHeaders())
    ).jsonObject

    /** Gen2 with auth turned on — the only shape digest is needed for. */
    private fun gen2Auth(): Boolean = pass.isNotBlank() && (gen ?: 1) >= 2

    /** Discover the generation once; everything else keys off it. */
    private fun generation(): Int =
        gen ?: ShellyParser.generation(
            lenient.parseToJsonElement(Http.get("$base/shelly")).jsonObject,
        ).also { gen = it }

    /**
     * An empty relay list is turned into an error, so a successful call always returns at least
     * one outlet.
     */
    override suspend fun outlets(): List<Outlet> = io("Shelly at $base") {
        val found = if (generation() >= 2) {
            ShellyParser.gen2(getJson("/rpc/Shelly.GetStatus"))
        } else {
            ShellyParser.gen1(getJson("/status"))
        }
        found.ifEmpty { throw DriverException("This Shelly has no relays") }
    }

    /** JSON-RPC over POST /rpc — the Gen2 control channel. */
    private fun rpc(method: String, params: JsonObject? = null): JsonObject {
        val body = ShellySchedule.rpc(method, params)
        val reply = lenient.parseToJsonElement(
            if (gen2Auth()) Http.digestSend("POST", "$base/rpc", body, "admin", pass)
            else Http.post("$base/rpc", body, getHeaders()),
        ).jsonObject
        // An error member throws, using its message field when the error is an object that has
        // one, else the raw error element. A reply without an object result yields an empty
        // object, so a lookup like ["id"] gives null instead of failing.
        reply["error"]?.let { err ->
            val message = (err as? JsonObject)?.get("message")?.jsonPrimitive?.content
            throw DriverException("Shelly: ${message ?: err}")
        }
        return reply["result"] as? JsonObject ?: JsonObject(emptyMap())
    }

    /** Gen2 switches through Switch.Set; Gen1 through /relay. */
    override suspend fun setOutlet(id: String, on: Boolean) {
        io("Shelly at $base") {
            // The Gen2 reply is discarded here; only a thrown failure reaches the caller.
            if (generation() >= 2) getJson("/rpc/Switch.Set?id=$id&on=$on")
            else getJson("/relay/$id?turn=${if (on) "on" else "off"}")
        }
    }

    override val scheduler: OnDeviceScheduler = object : OnDeviceScheduler {
        override suspend fun store(
            rules: List<DeviceRule>, memo: String,
        ): Pair<StoreResult, String> = io("Shelly at $base") {
            if (generation() >= 2) {
                // Checked before any deletion, so an oversized rule list leaves the device's
                // schedules untouched.
                if (rules.size > ShellySchedule.LIMIT) throw DriverException(
                    "A Shelly can hold 20 schedules at most",
                )
                // The memo is the job ids stored by the last sync. Only those
                // are deleted; anything else in the list is left alone.
                val previous = memo.split(',').mapNotNull { it.toIntOrNull() }.toSet()
                // Example: memo "3,7,x" gives previous {3, 7}; if the device lists 3, 5 and 7,
                // jobs 3 and 7 are deleted and 5 stays.
                val existing = ShellySchedule.jobIds(rpc("Schedule.List"))
                existing.filter { it in previous }
                    .forEach { rpc("Schedule.Delete", buildJsonObject { put("id", it) }) }
                // A failure mid-way deletes the jobs already created before
                // the error is passed on, so no half-built schedule is left.
                val created = mutableListOf<Int>()
                try {
                    for (rule in rules) {
                        created += rpc("Schedule.Create", ShellySchedule.createParams(rule))["id"]
                            ?.jsonPrimitive?.intOrNull
                            ?: throw DriverException("The Shelly did not confirm a schedule")
                    }
                } catch (e: Exception) {
                    created.forEach {
                        // Each cleanup delete is wrapped in runCatching so that a failing rollback
                        // does not hide the original exception rethrown below.
                        runCatching { rpc("Schedule.Delete", buildJsonObject { put("id", it) }) }
                    }
                    throw e
                }
                // What the relay says it holds is the proof, not the count of
                // creates.
                val stored = ShellySchedule.jobIds(rpc("Schedule.List")).toSet()
                // Example: created [4, 5, 6] but the list shows {4, 6, 9}; kept is 2 and the
                // message reads "kept 2 of 3".
                if (!stored.containsAll(created)) {
                    val kept = created.count { it in stored }
                    // The kept jobs are deleted as in the rollback above, since no memo records them.
                    created.filter { it in stored }.forEach { runCatching { rpc("Schedule.Delete", buildJsonObject { put("id", it) }) } }
                    throw DriverException(
                        "The Shelly kept $kept of ${created.size} schedules",
                    )
                }
                // Best-effort: a failed clock read leaves the offset null.
                val clockOff = runCatching { ShellySchedule.clockOff(rpc("Sys.GetStatus")) }.getOrNull()
                // The new memo is the created ids joined by commas, e.g. "4,5,6", which the next
                // store call parses back as previous.
                StoreResult(created.size, clockOff) to created.joinToString(",")
            } else {
                // On Gen1 the memo lists the relays written last sync, so a
                // relay whose rules were all removed is written (cleared) too.
                // The relay's reply is the proof rather than the request.
                val previous = memo.split(',').filter { it.isNotBlank() }
                // Example: memo "0" and rules only for outlet "1" give relays ["0", "1"]; relay 0
                // is sent schedule=false with an empty rule list, which clears it.
                val relays = (previous + rules.map { it.outletId }).distinct()
                var written = 0
                for (relayId in relays) {
                    val mine = rules.filter { it.outletId == relayId }
                    // Built by the same code the verification is measured
                    // against, so the two cannot drift apart.
                    val requested = ShellySchedule.gen1Rules(mine)
                    val reply = getJson(
                        "/settings/relay/$relayId" +
                            "?schedule=${mine.isNotEmpty()}" +
                            "&schedule_rules=${Http.enc(requested)}",
                    )
                    val kept = (reply["schedule_rules"] as? JsonArray)
                        .orEmpty().map { it.jsonPrimitive.content }
                    // Compared as sets, not lists: the point is whether the
                    // relay holds what was asked for. Order is its business.
                    val want = requested.split(',').filter { it.isNotBlank() }.toSet()
                    // A mismatch throws at once; relays already written earlier in this loop keep
                    // their new rules.
                    if (kept.toSet() != want) {
                        throw DriverException(
                            "The Shelly kept ${kept.size} of ${mine.size} schedules on relay $relayId",
                        )
                    }
                    // Counts the rules each relay reports holding, not the number that was sent.
                    written += kept.size
                }
                // Best-effort: a failed clock read leaves the offset null.
                val clockOff = runCatching { ShellySchedule.clockOff(getJson("/status")) }.getOrNull()
                // Only outlets that still have rules go into the memo, so a relay cleared in this
                // call is not revisited on the next one.
                StoreResult(written, clockOff) to rules.map { it.outletId }.distinct().joinToString(",")
            }
        }
    }
}
