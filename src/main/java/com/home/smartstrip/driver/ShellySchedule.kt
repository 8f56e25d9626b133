/*
 * Builds request bodies and reads replies for Shelly scheduling, returning JSON objects or strings
 * for the caller to send, with no I/O here. A DeviceRule becomes a timespec, which createParams
 * wraps into a job calling Switch.Set on the rule's outlet. rpc then puts those params into a
 * JSON-RPC envelope, and jobIds pulls job ids back out of a list reply, skipping entries without
 * an integer id. gen1Rules instead packs rules into one comma string, for example 7:05 on Monday
 * and Wednesday switching on gives "0705-02-on". clockOff compares the device clock with the phone
 * clock.
 */
package com.home.smartstrip.driver

import java.time.LocalTime
import kotlin.math.abs
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/**
 * Builders/parsers for the Shelly Gen2 schedule RPCs and the Gen1 schedule rules encoder.
 * Pure — bodies are returned for the caller to send.
 */
object ShellySchedule {

    const val LIMIT = 20

    // Gen2 timespec day names, index = DeviceRule index (Mon=0 .. Sun=6).
    private val DAY = listOf("MON", "TUE", "WED", "THU", "FRI", "SAT", "SUN")

    /**
     * Minutes between the device clock in [status].time ("HH:MM") and [phoneMinuteOfDay],
     * taking the shorter way round midnight. Null if the time is missing or isn't parseable.
     */
    fun clockOff(
        status: JsonObject,
        phoneMinuteOfDay: Int = LocalTime.now().let { it.hour * 60 + it.minute },
    ): Int? {
        val t = (status["time"] as? JsonPrimitive)?.content ?: return null
        // The pattern needs a one- or two-digit hour and exactly two minute digits; a value with
        // seconds or extra text fails matchEntire and gives null.
        val m = Regex("""(\d{1,2}):(\d{2})""").matchEntire(t.trim()) ?: return null
        val clockMin = m.groupValues[1].toInt() * 60 + m.groupValues[2].toInt()
        val diff = abs(clockMin - phoneMinuteOfDay)
        // Taking the shorter way round midnight means a device showing 23:50 (1430) against a
        // phone at 00:10 (10) gives a diff of 1420 and a result of 1440 - 1420 = 20.
        return minOf(diff, 24 * 60 - diff)
    }

    /** Shelly timespec: "0 {min} {hr} * * {days}" (days = "*", or comma list MON,TUE,..). */
    fun timespec(rule: DeviceRule): String {
        // everyDay takes precedence over the days flags. Each flag index indexes DAY, so days must
        // have at most seven entries.
        val days = if (rule.everyDay) "*"
        else rule.days.mapIndexedNotNull { i, on -> if (on) DAY[i] else null }.joinToString(",")
        // Example: hour 7, minute 30, Monday and Wednesday set gives "0 30 7 * * MON,WED".
        return "0 ${rule.minute} ${rule.hour} * * $days"
    }

    /** Params for a schedule job: enable + timespec + one Switch.Set call on the outlet. */
    fun createParams(rule: DeviceRule): JsonObject = buildJsonObject {
        put("enable", true)
        put("timespec", timespec(rule))
        putJsonArray("calls") {
            add(buildJsonObject {
                put("method", "Switch.Set")
                putJsonObject("params") {
                    // The outlet id is stored as a string. A non-numeric id falls back to switch
                    // 0.
                    put("id", rule.outletId.toIntOrNull() ?: 0)
                    put("on", rule.on)
                }
            })
        }
    }

    /** JSON-RPC body for [method] with optional [params]. */
    fun rpc(method: String, params: JsonObject? = null): String = buildJsonObject {
        // Every request uses the same fixed id 1. The params key is written only when params are
        // supplied.
        put("id", 1)
        put("method", method)
        if (params != null) put("params", params)
    }.toString()

    /** Job ids from the `jobs` array of a schedule list reply. */
    fun jobIds(listResult: JsonObject): List<Int> =
        (listResult["jobs"] as? JsonArray)
            ?.mapNotNull { (it as? JsonObject)?.get("id")?.jsonPrimitive?.intOrNull }
            ?: emptyList()

    /**
     * Gen1 schedule `rules` encoding: `HHMM-DDD-on|off` joined by commas, days "0"=Mon..
     * "6"=Sun.
     */
    fun gen1Rules(rules: List<DeviceRule>): String =
        rules.joinToString(",") { r ->
            val days = r.days.mapIndexedNotNull { i, on -> if (on) i else null }.joinToString("")
            "%02d%02d-%s-%s".format(r.hour, r.minute, days, if (r.on) "on" else "off")
        }
}
