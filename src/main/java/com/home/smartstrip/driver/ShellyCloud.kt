/*
 * Turns a Shelly Cloud status reply into outlets and spaces out requests made with the same key.
 * outlets rejects the reply when isok is false or the device is marked offline. It then reads
 * data.device_status with the gen2 parser and falls back to gen1 only when gen2 finds nothing.
 * pace shares one map of reserved times per key, guarded by a lock, among all callers.
 */
package com.home.smartstrip.driver

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull

/** Shelly Cloud: the local gen1/gen2 status shapes wrapped in {isok, data}. */
object ShellyCloud {
    /** isok false → the request was refused; data.online false → the device is offline. */
    fun outlets(deviceId: String, reply: JsonObject): List<Outlet> {
        // Only an explicit false counts as a refusal; a missing or non-boolean isok passes.
        if ((reply["isok"] as? JsonPrimitive)?.booleanOrNull == false)
            throw DriverException("Shelly Cloud: ${reply["errors"] ?: "request refused"}")
        val data = reply.obj("data")
        if ((data?.get("online") as? JsonPrimitive)?.booleanOrNull == false)
            throw DriverException("Shelly Cloud says device $deviceId is offline")
        // A reply without device_status yields an empty list rather than an error.
        val status = reply.obj("data")?.obj("device_status") ?: return emptyList()
        val parsed = ShellyParser.gen2(status).ifEmpty { ShellyParser.gen1(status) }
        // For device "abc" and dpId "1" the id becomes "abc:1".
        return parsed.map { it.copy(dpId = "$deviceId:${it.dpId}") }   // prefix the device id
    }

    /** Spaces calls that share a key at least [gapMs] apart: each caller reserves the next free
     *  slot and sleeps until it comes. */
    fun pace(key: String, gapMs: Long = 1100) {
        val sleep = synchronized(lastCall) {
            val last = lastCall[key] ?: 0L
            val now = System.currentTimeMillis()
            // With last=1000, gap 1100 and now=1500, next=2100 and the sleep is 600. A second
            // caller at 1500 gets 3200 and sleeps 1700.
            val next = maxOf(now, last + gapMs)          // reserve the next free slot…
            lastCall[key] = next
            next - now                                   // …and wait out this caller's share
        }
        if (sleep > 0) Thread.sleep(sleep)
    }
    /**
     * Holds one entry per key for the life of the process and is read or written only inside
     * synchronized(lastCall).
     */
    private val lastCall = HashMap<String, Long>()

    fun form(vararg pairs: Pair<String, String>) =
        pairs.joinToString("&") { "${it.first}=${Http.enc(it.second)}" }
}
