/*
 * Turns strip, climate and schedule settings into JSON request bodies and turns the server's JSON
 * replies into plain values, chiefly the Info snapshot of outlets, stream, alerts and climate
 * readings. Some builders use buildJsonObject, and the rest are string templates that wrap text
 * values in JsonPrimitive so they come out quoted and escaped. Every reader goes through the
 * private obj helper, so malformed text gives null, empty lists or defaults instead of throwing.
 * info joins the two halves: it fetches /api/state, requires status 200 and passes the body to
 * parseState together with the host.
 */
package com.home.smartstrip.driver

import com.home.smartstrip.share.Climate
import com.home.smartstrip.share.ROLE_COOL
import com.home.smartstrip.share.ROLE_DRY
import com.home.smartstrip.share.ROLE_HEAT
import com.home.smartstrip.share.ROLE_HUMIDIFY
import com.home.smartstrip.share.Range
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.add
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

// Builds request bodies for the tank server and parses its replies.
object TankServer {

    /**
     * isLenient lets parseToJsonElement accept relaxed JSON, such as unquoted strings, from the
     * server.
     */
    private val json = Json { ignoreUnknownKeys = true; isLenient = true }

    /**
     * A concurrent map, so threads can share entries without extra locking; getLastSeen hands out
     * this same live map, not a copy.
     */
    private val lastSeen =
        java.util.concurrent.ConcurrentHashMap<String, Info>()

    fun getLastSeen(): java.util.concurrent.ConcurrentHashMap<String, Info> =
        lastSeen

    // Body handing the strip its device id, local key, ip, version and outlet names.
    fun strip(
        devId: String,
        localKey: String,
        ip: String,
        version: String,
        names: Map<String, String>,
    ): String = buildJsonObject {
        put("device_id", devId)
        put("local_key", localKey)
        put("ip", ip)
        put("version", version)
        // Each map entry becomes a key of the nested names object; an empty map gives "names":{}.
        putJsonObject("names") { names.forEach { (k, v) -> put(k, v) } }
    }.toString()

    // True when version a is newer than version b, compared part by part;
    // parts that are not numbers are skipped.
    fun newer(a: String, b: String): Boolean {
        // Non-numeric parts are dropped rather than kept as zero, so "1.x.3" becomes [1, 3] and
        // its 3 is compared against the second part of the other version.
        fun parts(v: String) = v.split('.').mapNotNull { it.toIntOrNull() }
        val x = parts(a)
        val y = parts(b)
        for (i in 0 until maxOf(x.size, y.size)) {
            // A missing part counts as 0: "1.10" vs "1.9" gives 10 - 9 > 0, so true, while "1.2"
            // vs "1.2.0" never differs and falls through to false.
            val d = (x.getOrNull(i) ?: 0) - (y.getOrNull(i) ?: 0)
            if (d != 0) return d > 0
        }
        return false // equal is not newer
    }

    // The version named in an update reply, or "" when there is none.
    fun updateVersion(update: String): String =
        (obj(update)?.get("version") as? JsonPrimitive)?.contentOrNull ?: ""

    /**
     * The Boolean is interpolated as a bare true or false, which is already valid JSON.
     */
    fun rain(on: Boolean): String = """{"on":$on}"""

    // The camera through the public url, only for an mjpeg stream; the
    // public stream path defaults to "stream".
    fun awayCameraUrl(info: Info): String? =
        if (info.publicUrl.isNotBlank() && info.streamKind == "mjpeg")
            /**
             * With a blank publicStream the path is "/stream"; with "cam2" it is "/cam2".
             */
            Sealed.at(info.publicUrl, "/" + info.publicStream.ifBlank { "stream" })
        else null

    fun outside(on: Boolean): String = """{"on":$on}"""

    fun outsideUrl(text: String): String =
        ((obj(text)?.get("public_url") as? JsonPrimitive)?.contentOrNull ?: "").trim().trimEnd('/')

    fun outsideCamera(text: String): String =
        ((obj(text)?.get("camera_url") as? JsonPrimitive)?.contentOrNull ?: "").trim()

    // An absolute http/rtsp stream url is used as is; otherwise an mjpeg
    // stream is read from port 8890 on the strip's own host.
    fun cameraUrl(info: Info): String? = when {
        // This check runs first, so an absolute url is returned whatever streamKind says.
        info.streamUrl.startsWith("http") || info.streamUrl.startsWith("rtsp") -> info.streamUrl
        info.streamKind == "mjpeg" && info.address.isNotBlank() ->
            "http://" + info.address.removePrefix("http://").removePrefix("https://")
                .substringBefore('/').substringBefore(':') + ":8890/stream"
        else -> null
    }

    // The base url for a host.
    fun base(host: String): String = Http.baseUrl(host.trim())

    // The request url for a path on a host.
    fun at(host: String, path: String): String = Sealed.at(base(host), path)

    // Body for logging in with a password.
    fun login(password: String): String =
        """{"password":${JsonPrimitive(password)}}"""

    // Body carrying the climate levels, the rules for this device's roles,
    // the sensor and the rain plan.
    fun levels(c: Climate, deviceId: Long, sensorAddress: String): String =
        buildJsonObject {
            put("enabled", c.enabled)
            put("day_start", c.dayStart)
            put("day_end", c.dayEnd)
            // Each range is sent as [lo, hi], or as JSON null when it is unset.
            put("day_c", c.dayTempC.toLevels())
            put("night_c", c.nightTempC.toLevels())
            put("humidity", c.humidity.toLevels())
            put("night_humidity", c.nightHumidity.toLevels())
            putJsonObject("rules") {
                // Only rules for this device with one of the PI_ROLES are sent, keyed by dpId; if
                // two rules share a dpId, the later put replaces the earlier one.
                c.rules.filter { it.deviceId == deviceId && it.role in PI_ROLES }
                    .forEach { put(it.dpId, JsonPrimitive(it.role)) }
            }
            putJsonObject("sensor") {
                put("kind", "ble")
                // The sensor address is sent in upper case, so "aa:bb" goes out as "AA:BB".
                put("address", sensorAddress.uppercase())
            }
            // The rain outlet is only sent to the device it belongs to.
            putJsonObject("rain") {
                put("days_mask", c.rainDays)
                put("start", c.rainStart)
                put("minutes", c.rainMinutes)
                put(
                    "dps",
                    buildJsonArray {
                        if (c.rainDevice == deviceId)
                            // A blank rainDp also leaves dps as an empty array, even on the owning
                            // device.
                            c.rainDp.takeIf { it.isNotBlank() }?.let { add(it) }
                    },
                )
                put("stop_at", c.rainStopAt)
            }
        }.toString()

    fun toggle(id: String, on: Boolean): String =
        """{"dp":${JsonPrimitive(id)},"on":$on}"""

    /**
     * Any parse error, or a top level that is not an object, such as an array, gives null.
     */
    private fun obj(text: String): JsonObject? =
        runCatching { json.parseToJsonElement(text) as? JsonObject }.getOrNull()

    /**
     * A blank error string counts as no error.
     */
    fun error(text: String): String? = (obj(text)?.get("error") as? JsonPrimitive)?.contentOrNull
        ?.takeIf { it.isNotBlank() }

    // address is the host the state was read from.
    fun parseState(text: String, address: String = ""): Info? {
        val o = obj(text) ?: return null
        // The reply counts as state only with an outlets array plus unlocked and admin keys;
        // otherwise null, although unlocked's value is never read.
        if (o["outlets"] !is JsonArray || !o.containsKey("unlocked") || !o.containsKey("admin"))
            return null
        // Entries that are not objects or lack a dp are skipped; on is false unless it is a real
        // true, and a blank name becomes null.
        val outlets = (o["outlets"] as JsonArray).mapNotNull { e ->
            val x = e as? JsonObject ?: return@mapNotNull null
            val id = (x["dp"] as? JsonPrimitive)?.contentOrNull ?: return@mapNotNull null
            Outlet(
                id,
                (x["on"] as? JsonPrimitive)?.booleanOrNull == true,
                (x["name"] as? JsonPrimitive)?.contentOrNull?.takeIf { it.isNotBlank() },
            )
        }
        val st = o["stream"] as? JsonObject
        // Nested stream.url wins over the flat top-level stream_url.
        return Info(outlets, (o["online"] as? JsonPrimitive)?.booleanOrNull == true,
            (o["admin"] as? JsonPrimitive)?.booleanOrNull == true, address,
            (st?.get("kind") as? JsonPrimitive)?.contentOrNull ?: "",
            (st?.get("rotate") as? JsonPrimitive)?.contentOrNull?.toIntOrNull() ?: 0,
            (st?.get("url") as? JsonPrimitive)?.contentOrNull ?: (o["stream_url"] as? JsonPrimitive)?.contentOrNull ?: "",
            ((o["public_url"] as? JsonPrimitive)?.contentOrNull ?: "").trim().trimEnd('/'),
            (o["public_stream"] as? JsonPrimitive)?.contentOrNull ?: "",
            ((o["outside"] as? JsonObject)?.get("can") as? JsonPrimitive)?.booleanOrNull == true,
            ((o["outside"] as? JsonObject)?.get("on") as? JsonPrimitive)?.booleanOrNull == true,
            // Alerts without a key are dropped.
            (o["alerts"] as? JsonArray)?.mapNotNull { a ->
                val x = a as? JsonObject ?: return@mapNotNull null
                Triple(
                    (x["key"] as? JsonPrimitive)?.contentOrNull?.takeIf { it.isNotBlank() }
                        ?: return@mapNotNull null,
                    (x["title"] as? JsonPrimitive)?.contentOrNull ?: "",
                    (x["text"] as? JsonPrimitive)?.contentOrNull ?: "")
            } ?: emptyList(),
            ((o["climate"] as? JsonObject)?.get("temp_c") as? JsonPrimitive)?.contentOrNull?.toDoubleOrNull(),
            ((o["climate"] as? JsonObject)?.get("humidity") as? JsonPrimitive)?.contentOrNull?.toDoubleOrNull(),
        // climate.at is in seconds; readAt holds milliseconds.
        ((((o["climate"] as? JsonObject)?.get("at") as? JsonPrimitive)?.contentOrNull
            ?.toDoubleOrNull() ?: 0.0) * 1000).toLong(),
        ((o["climate"] as? JsonObject)?.get("rain") as? JsonPrimitive)?.booleanOrNull == true,
        ((o["climate"] as? JsonObject)?.get("cooling") as? JsonPrimitive)?.booleanOrNull == true,
        (o["version"] as? JsonPrimitive)?.contentOrNull ?: "",
        // Only an explicit false means there is no strip.
        !((o["strip"] as? JsonPrimitive)?.booleanOrNull == false))
    }

    /**
     * outletId goes through JsonPrimitive for escaping, the numbers and turn_on are interpolated
     * raw, and enabled is always true.
     */
    fun rule(r: DeviceRule): String = """{"dp":${JsonPrimitive(r.outletId)},"turn_on":${r.on},"hour":${r.hour},"minute":${r.minute},"days_mask":${r.daysMask},"enabled":true}"""

    /**
     * The owner tag is constant, and an empty list gives "schedules":[].
     */
    fun set(rules: List<DeviceRule>): String = """{"owner":"tankside-app","schedules":[${rules.joinToString(",") { rule(it) }}]}"""

    /**
     * If schedules is missing or not an array the result is empty; entries whose id is not an
     * integer are skipped.
     */
    fun scheduleIds(text: String): List<Int> = obj(text)?.get("schedules")?.let { el ->
        if (el !is JsonArray) return@let emptyList()
        el.mapNotNull { ((it as? JsonObject)?.get("id") as? JsonPrimitive)?.contentOrNull?.toIntOrNull() }
    } ?: emptyList()

    // The id of the schedule in a save reply.
    fun savedId(text: String): Int? =
        ((obj(text)?.get("schedule") as? JsonObject)?.get("id") as? JsonPrimitive)
            ?.contentOrNull?.toIntOrNull()

    // Fetches and parses /api/state from a host; null when it cannot be
    // reached, does not answer 200 or cannot be parsed.
    fun info(host: String, timeoutMs: Int = 2500): Info? =
        runCatching { Web.call("GET", at(host, "/api/state"), timeoutMs = timeoutMs) }.getOrNull()
            ?.takeIf { it.code == 200 }
            ?.let { parseState(it.text, host.trim()) }

    /**
     * One parsed state reply; alerts hold (key, title, text) as built in parseState, and tempC and
     * humidity stay null when missing or not numeric.
     */
    data class Info(
        val outlets: List<Outlet>,
        val online: Boolean,
        val admin: Boolean,
        val address: String = "",
        val streamKind: String = "", val streamRotate: Int = 0, val streamUrl: String = "",
        val publicUrl: String = "", val publicStream: String = "",
        val outsideCan: Boolean = false, val outsideOn: Boolean = false, val alerts: List<Triple<String, String, String>> = emptyList(),
        val tempC: Double? = null, val humidity: Double? = null,
        // Milliseconds.
        val readAt: Long = 0L,
        val raining: Boolean = false,
        val cooling: Boolean = false,
        val version: String = "",
        val hasStrip: Boolean = true,
    )

    // [lo, hi] for a range, null when it is unset.
    private fun Range?.toLevels(): JsonElement =
        this?.let { buildJsonArray { add(it.lo); add(it.hi) } } ?: JsonNull

    /**
     * Rule roles that levels sends in its rules object; rules with any other role are left out.
     */
    private val PI_ROLES = setOf(ROLE_HEAT, ROLE_COOL, ROLE_HUMIDIFY, ROLE_DRY)
}
