/*
 * Builds the JSON commands that read, add and delete schedule rules on a Kasa device, and parses
 * the rule list and device clock out of replies. Every builder takes a child id: a child id
 * targets one outlet of a strip, and null targets the whole device. Rules written by addRule are
 * named with TAG, then the action and time, and these names are what parseRules returns alongside
 * each rule id.
 */
package com.home.smartstrip.driver

import java.time.LocalDateTime
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Schedule rules kept on the device itself.
 */
object KasaSchedule {

    /**
     * With a child id, the fragment ends in a comma so that it can sit just before the schedule
     * key; null gives an empty string.
     */
    fun context(childId: String?): String = if (childId == null) "" else """"context":{"child_ids":["$childId"]},"""

    fun getRules(childId: String?): String = """{${context(childId)}"schedule":{"get_rules":{}}}"""

    fun deleteRule(childId: String?, id: String): String =
        """{${context(childId)}"schedule":{"delete_rule":{"id":"$id"}}}"""

    fun addRule(childId: String?, rule: DeviceRule): String {
        // wday runs Sunday-first.
        val wday = listOf(rule.days[6]).plus(rule.days.subList(0, 6)).joinToString(",") { if (it) "1" else "0" }
        // For example, an on rule at 7:05 is named "Tank on 07:05".
        val name = TAG + (if (rule.on) "on" else "off") + " %02d:%02d".format(rule.hour, rule.minute)
        // smin counts minutes after midnight, so 7:05 becomes 425. sact is 1 to switch on and 0 to
        // switch off, and set_overall_enable turns scheduling on in the same request.
        return """{${context(childId)}"schedule":{"add_rule":{"stime_opt":0,""" +
            """"wday":[$wday],"smin":${60 * rule.hour + rule.minute},""" +
            """"enable":1,"repeat":1,"etime_opt":-1,"name":"$name",""" +
            """"eact":-1,"month":0,"sact":${if (rule.on) 1 else 0},""" +
            """"year":0,"longitude":0,"day":0,"force":0,"latitude":0,"emin":0},""" +
            """"set_overall_enable":{"enable":1}}}"""
    }

    /** Every rule on the device, as (id, name). */
    fun parseRules(reply: JsonObject): List<Pair<String, String>> {
        // A reply without an array at schedule.get_rules.rule_list gives an empty list rather than
        // an error.
        val list = reply["schedule"]?.jsonObject?.get("get_rules")?.jsonObject
            ?.get("rule_list") as? JsonArray ?: return emptyList()
        // Entries that are not objects, or that have no id, are skipped; a missing name becomes an
        // empty string.
        return list.mapNotNull { el ->
            val o = el as? JsonObject ?: return@mapNotNull null
            val id = o["id"]?.jsonPrimitive?.content ?: return@mapNotNull null
            id to (o["name"]?.jsonPrimitive?.content.orEmpty())
        }
    }

    /** The device's own clock, or null when the reply does not carry it. */
    fun parseTime(reply: JsonObject): LocalDateTime? = runCatching {
        // A missing field, a non-integer value or an impossible date throws inside runCatching,
        // and so the result is null.
        val t = reply["time"]!!.jsonObject["get_time"]!!.jsonObject
        LocalDateTime.of(
            t["year"]!!.jsonPrimitive.int, t["month"]!!.jsonPrimitive.int, t["mday"]!!.jsonPrimitive.int,
            t["hour"]!!.jsonPrimitive.int, t["min"]!!.jsonPrimitive.int, t["sec"]!!.jsonPrimitive.int,
        )
    }.getOrNull()

    /** Prefix of every rule name this app writes. */
    const val TAG = "Tank "

    const val LIMIT = 16
}
