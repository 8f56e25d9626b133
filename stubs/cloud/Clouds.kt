/*
 * Stand-in for the home hubs and maker clouds (services this machine cannot reach): Home Assistant,
 * Hubitat, openHAB, Domoticz and Shelly Cloud over plain HTTP on 127.0.0.1:PORT (their `host`), and
 * SmartThings, Govee, SwitchBot and the Kasa cloud over HTTPS on 127.0.0.1:443 by their fixed names,
 * which stubs/hosts maps here (stubs/stand-in.p12 holds the certificate that stubs/trust.p12
 * trusts). Each service keeps its own switches, checks the credential it is sent against TOKEN (the
 * SwitchBot signature against SECRET, the Kasa cloud password and tokens) and refuses a wrong one
 * the way that service does. It prints every switch.
 *
 *   java -cp target/tankside-bridge-1.0.jar stubs.cloud.CloudsKt PORT TOKEN SECRET
 */
package stubs.cloud

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import stubs.kasa.KasaStrip
import stubs.relay.standInTls

class Clouds(port: Int, private val token: String, private val secret: String, httpsPort: Int = 443,
             keyStore: File = File("stubs/stand-in.p12")) {
    /** Switch state, keyed "service/id". */
    val state = ConcurrentHashMap<String, Boolean>()
    /** The Kasa cloud's strip, reached only through passthrough. */
    val kasa = KasaStrip(0, 2)
    private val kasaTokens = ConcurrentHashMap.newKeySet<String>()
    private val http = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0)
    private val https = HttpsServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), httpsPort), 0)

    private class Reply(val code: Int, val text: String)

    init {
        https.httpsConfigurator = standInTls(keyStore)
        for (s in listOf(http, https)) {
            s.createContext("/") { ex -> ex.use { serve(it) } }
            s.start()
        }
    }

    fun close() { http.stop(0); https.stop(0); kasa.stop() }

    /** Ends every Kasa cloud sign-in, as the service does when its tokens run out. */
    fun expireKasaTokens() = kasaTokens.clear()

    private fun serve(ex: HttpExchange) {
        val body = ex.requestBody.readBytes().decodeToString()
        val host = ex.requestHeaders.getFirst("Host").orEmpty().substringBefore(':')
        val path = ex.requestURI.path
        val query = form(ex.requestURI.rawQuery.orEmpty())
        val r = synchronized(this) {
            when {
                host == "api.smartthings.com" -> smartThings(ex, path, query, body)
                host == "developer-api.govee.com" -> govee(ex, path, query, body)
                host == "api.switch-bot.com" -> switchBot(ex, path, body)
                host.endsWith("tplinkcloud.com") -> kasaCloud(query, body)
                path.startsWith("/api/") -> homeAssistant(ex, path, body)
                path.startsWith("/apps/api/") -> hubitat(path, query)
                path.startsWith("/rest/items") -> openHab(ex, path, body)
                path == "/json.htm" -> domoticz(ex, query)
                path.startsWith("/device/") -> shellyCloud(path, form(body))
                else -> Reply(404, """{"error":"not found"}""")
            }
        }
        val bytes = r.text.toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json")
        ex.sendResponseHeaders(r.code, bytes.size.toLong().takeIf { it > 0 } ?: -1)
        if (bytes.isNotEmpty()) ex.responseBody.use { it.write(bytes) }
    }

    private fun form(text: String): Map<String, String> = text.split('&').filter { '=' in it }
        .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8") }

    private fun obj(text: String): JsonObject = runCatching { Json.parseToJsonElement(text).jsonObject }.getOrDefault(JsonObject(emptyMap()))
    private fun JsonObject.s(k: String): String? = (this[k] as? JsonPrimitive)?.content
    private fun q(s: String) = JsonPrimitive(s).toString()

    /** Switches [service]/[id], which must exist, and says whether it did. */
    private fun set(service: String, id: String, on: Boolean): Boolean {
        val key = "$service/$id"
        if (!state.containsKey(key)) return false
        state[key] = on
        println("$key ${if (on) "on" else "off"}")
        return true
    }
    private fun on(service: String, id: String) = state["$service/$id"] == true
    private fun seed(service: String, vararg ids: String) = ids.forEach { state.putIfAbsent("$service/$it", false) }

    init {
        seed("hass", "switch.heater", "switch.light")
        seed("hubitat", "11", "12")
        seed("openhab", "Heater", "Light")
        seed("domoticz", "3", "4")
        seed("shelly", "e8db84aa0001:0", "e8db84aa0001:1")
        seed("smartthings", "st-heater", "st-strip/main", "st-strip/outlet2")
        seed("govee", "H5080|AA:BB:CC:DD:EE:FF:00:01")
        seed("switchbot", "SB0001", "SB0002")
    }

    private fun bearer(ex: HttpExchange) = ex.requestHeaders.getFirst("Authorization") == "Bearer $token"

    private fun homeAssistant(ex: HttpExchange, path: String, body: String): Reply {
        if (!bearer(ex)) return Reply(401, "401: Unauthorized")
        // Real Home Assistant lists every entity with last_changed, last_updated and context; this
        // stub lists only these three entities without those fields, and sensor.tank always reads
        // 24.5.
        if (path == "/api/states") return Reply(200, (listOf("switch.light", "switch.heater").map { id ->
            """{"entity_id":"$id","state":"${if (on("hass", id)) "on" else "off"}","attributes":{"friendly_name":"${id.substringAfter('.').replaceFirstChar(Char::uppercase)}"}}"""
        } + """{"entity_id":"sensor.tank","state":"24.5","attributes":{}}""").joinToString(",", "[", "]"))
        val service = path.removePrefix("/api/services/homeassistant/")
        val id = obj(body).s("entity_id").orEmpty()
        if (service !in setOf("turn_on", "turn_off") || !set("hass", id, service == "turn_on")) return Reply(400, """{"message":"Invalid entity"}""")
        return Reply(200, "[]")
    }

    private fun hubitat(path: String, query: Map<String, String>): Reply {
        if (query["access_token"] != token) return Reply(401, """{"error":true,"type":"AccessDenied","message":"Unauthorized"}""")
        val rest = path.substringAfter("/devices")
        if (rest == "/all") return Reply(200, listOf("11" to "Heater", "12" to "Light").joinToString(",", "[", "]") { (id, label) ->
            """{"id":"$id","name":"Generic Zigbee Outlet","label":"$label","attributes":{"switch":"${if (on("hubitat", id)) "on" else "off"}"}}"""
        })
        val (id, command) = rest.trim('/').split('/').let { it.getOrElse(0) { "" } to it.getOrElse(1) { "" } }
        if (command !in setOf("on", "off") || !set("hubitat", id, command == "on")) return Reply(404, """{"error":true}""")
        return Reply(200, """{"id":"$id"}""")
    }

    private fun openHab(ex: HttpExchange, path: String, body: String): Reply {
        if (!bearer(ex)) return Reply(401, """{"error":{"message":"Authentication required","http-code":401}}""")
        // Any GET under /rest/items returns the whole list here, even /rest/items/Heater, where
        // real openHAB answers with that one item.
        if (ex.requestMethod == "GET") return Reply(200, listOf("Heater", "Light").joinToString(",", "[", "]") {
            """{"type":"Switch","name":"$it","label":"Tank $it","state":"${if (on("openhab", it)) "ON" else "OFF"}"}"""
        })
        val name = path.removePrefix("/rest/items/")
        if (body !in setOf("ON", "OFF")) return Reply(400, """{"error":{"message":"State could not be parsed"}}""")
        return if (set("openhab", name, body == "ON")) Reply(202, "") else Reply(404, """{"error":{"message":"Item $name does not exist!"}}""")
    }

    private fun domoticz(ex: HttpExchange, query: Map<String, String>): Reply {
        val auth = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Basic ")
            ?.let { runCatching { Base64.getDecoder().decode(it).decodeToString() }.getOrNull() }
        // Only the password half of the Basic credential is checked and any user name passes,
        // whereas real Domoticz needs both to match an account.
        if (auth?.substringAfter(':') != token) return Reply(401, "Unauthorized")
        if (query["param"] == "getdevices") return Reply(200, """{"status":"OK","result":[""" +
            listOf("3" to "Heater", "4" to "Light").joinToString(",") { (idx, name) ->
                """{"idx":"$idx","Name":"$name","SwitchType":"On/Off","Status":"${if (on("domoticz", idx)) "On" else "Off"}"}"""
            } + "]}")
        if (query["param"] == "switchlight" && query["switchcmd"] in setOf("On", "Off") &&
            set("domoticz", query["idx"].orEmpty(), query["switchcmd"] == "On")) return Reply(200, """{"status":"OK","title":"SwitchLight"}""")
        return Reply(200, """{"status":"ERR","message":"WRONG CODE"}""")
    }

    private fun shellyCloud(path: String, f: Map<String, String>): Reply {
        if (f["auth_key"] != token) return Reply(401, """{"isok":false,"errors":{"wrong_auth_key":"Bad auth key"}}""")
        val id = f["id"].orEmpty()
        if (state.keys.none { it.startsWith("shelly/$id:") }) return Reply(200, """{"isok":false,"errors":{"device_not_found":"No such device"}}""")
        if (path == "/device/relay/control") {
            val ok = f["turn"] in setOf("on", "off") && set("shelly", "$id:${f["channel"]}", f["turn"] == "on")
            return Reply(200, """{"isok":$ok}""")
        }
        val switches = (0..1).joinToString(",") { """"switch:$it":{"id":$it,"output":${on("shelly", "$id:$it")}}""" }
        return Reply(200, """{"isok":true,"data":{"online":true,"device_status":{$switches}}}""")
    }

    private fun smartThings(ex: HttpExchange, path: String, query: Map<String, String>, body: String): Reply {
        if (!bearer(ex)) return Reply(401, """{"error":{"code":"UnauthorizedError","message":"Unauthorized"}}""")
        val parts = path.removePrefix("/v1/devices").trim('/').split('/')
        // The capability filter in the query is ignored, so every request gets the same pages,
        // whereas real SmartThings filters the list by capability.
        if (ex.requestMethod == "GET" && parts == listOf("")) {
            // One device a page, so a list takes paging.
            return if (query["page"] == null) Reply(200, """{"items":[{"deviceId":"st-heater","label":"Heater","components":[{"id":"main","capabilities":[{"id":"switch"}]}]}],""" +
                """"_links":{"next":{"href":"https://api.smartthings.com/v1/devices?capability=switch&page=1"}}}""")
            else Reply(200, """{"items":[{"deviceId":"st-strip","name":"Strip","components":[{"id":"main","capabilities":[{"id":"switch"}]},""" +
                """{"id":"outlet2","capabilities":[{"id":"switch"}]},{"id":"usb","capabilities":[{"id":"refresh"}]}]}],"_links":{}}""")
        }
        val key = { c: String -> if (c == "main" && !state.containsKey("smartthings/${parts[0]}/main")) parts[0] else "${parts[0]}/$c" }
        if (parts.size == 6 && parts[1] == "components") {
            val id = key(parts[2])
            if (!state.containsKey("smartthings/$id")) return Reply(404, """{"error":{"code":"NotFoundError"}}""")
            return Reply(200, """{"switch":{"value":"${if (on("smartthings", id)) "on" else "off"}"}}""")
        }
        if (parts.size == 2 && parts[1] == "commands") {
            val c = (obj(body)["commands"] as? kotlinx.serialization.json.JsonArray)?.firstOrNull() as? JsonObject
            val ok = c?.s("capability") == "switch" && c.s("command") in setOf("on", "off") &&
                set("smartthings", key(c.s("component").orEmpty()), c.s("command") == "on")
            return if (ok) Reply(200, """{"results":[{"status":"ACCEPTED"}]}""") else Reply(422, """{"error":{"code":"ConstraintViolationError"}}""")
        }
        return Reply(404, """{"error":{"code":"NotFoundError"}}""")
    }

    private fun govee(ex: HttpExchange, path: String, query: Map<String, String>, body: String): Reply {
        if (ex.requestHeaders.getFirst("Govee-API-Key") != token) return Reply(401, """{"code":401,"message":"Invalid API Key"}""")
        return when (path) {
            "/v1/devices" -> Reply(200, """{"code":200,"message":"Success","data":{"devices":[""" +
                """{"device":"AA:BB:CC:DD:EE:FF:00:01","model":"H5080","deviceName":"Heater plug","controllable":true,"retrievable":true,"supportCmds":["turn"]},""" +
                """{"device":"AA:BB:CC:DD:EE:FF:00:02","model":"H6159","deviceName":"Light strip","controllable":true,"retrievable":true,"supportCmds":["turn","brightness"]}]}}""")
            "/v1/devices/state" -> {
                val id = "${query["model"]}|${query["device"]}"
                if (!state.containsKey("govee/$id")) Reply(400, """{"code":400,"message":"device not found"}""")
                else Reply(200, """{"code":200,"data":{"properties":[{"online":true},{"powerState":"${if (on("govee", id)) "on" else "off"}"}]}}""")
            }
            "/v1/devices/control" -> {
                val o = obj(body)
                val cmd = o["cmd"] as? JsonObject
                val ok = cmd?.s("name") == "turn" && set("govee", "${o.s("model")}|${o.s("device")}", cmd.s("value") == "on")
                if (ok) Reply(200, """{"code":200,"message":"Success"}""") else Reply(400, """{"code":400,"message":"Unsupported Cmd"}""")
            }
            else -> Reply(404, """{"code":404}""")
        }
    }

    private fun switchBot(ex: HttpExchange, path: String, body: String): Reply {
        val h = ex.requestHeaders
        val mac = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(secret.toByteArray(), "HmacSHA256")) }
        val want = Base64.getEncoder().encodeToString(mac.doFinal("${h.getFirst("Authorization")}${h.getFirst("t")}${h.getFirst("nonce")}".toByteArray()))
        if (h.getFirst("Authorization") != token || h.getFirst("sign") != want) return Reply(401, """{"message":"Unauthorized"}""")
        val parts = path.removePrefix("/v1.1/devices").trim('/').split('/')
        if (parts == listOf("")) return Reply(200, """{"statusCode":100,"message":"success","body":{"deviceList":[""" +
            """{"deviceId":"SB0001","deviceName":"Heater","deviceType":"Plug Mini (US)"},{"deviceId":"SB0002","deviceName":"Pump","deviceType":"Plug"},""" +
            """{"deviceId":"SB0003","deviceName":"Hub","deviceType":"Hub Mini"}],"infraredRemoteList":[]}}""")
        val id = parts[0]
        if (!state.containsKey("switchbot/$id")) return Reply(200, """{"statusCode":152,"message":"error:device not found","body":{}}""")
        if (parts.getOrNull(1) == "status") return Reply(200, """{"statusCode":100,"message":"success","body":{"deviceId":"$id","power":"${if (on("switchbot", id)) "on" else "off"}"}}""")
        val command = obj(body).s("command")
        if (parts.getOrNull(1) != "commands" || command !in setOf("turnOn", "turnOff")) return Reply(200, """{"statusCode":160,"message":"command is not supported","body":{}}""")
        set("switchbot", id, command == "turnOn")
        return Reply(200, """{"statusCode":100,"message":"success","body":{}}""")
    }

    private fun kasaCloud(query: Map<String, String>, body: String): Reply {
        val o = obj(body)
        val params = o["params"] as? JsonObject
        if (o.s("method") == "login") {
            // Only cloudPassword is checked and any cloudUserName is accepted and echoed back,
            // whereas the real Kasa cloud also rejects a wrong email.
            if (params?.s("cloudPassword") != token) return Reply(200, """{"error_code":-20601,"msg":"Incorrect email or password"}""")
            val t = UUID.randomUUID().toString().replace("-", "").also { kasaTokens += it }
            return Reply(200, """{"error_code":0,"result":{"accountId":"1","email":${q(params.s("cloudUserName").orEmpty())},"token":"$t"}}""")
        }
        if (query["token"] !in kasaTokens) return Reply(200, """{"error_code":-20651,"msg":"Token expired"}""")
        return when (o.s("method")) {
            "getDeviceList" -> Reply(200, """{"error_code":0,"result":{"deviceList":[{"deviceId":"${kasa.deviceId}","alias":"Tank strip",""" +
                """"deviceType":"IOT.SMARTPLUGSWITCH","status":1,"appServerUrl":"https://use1-wap.tplinkcloud.com"}]}}""")
            "passthrough" ->
                if (params?.s("deviceId") != kasa.deviceId) Reply(200, """{"error_code":-20571,"msg":"Device is offline"}""")
                else Reply(200, """{"error_code":0,"result":{"responseData":${q(kasa.answer(params.s("requestData").orEmpty()))}}}""")
            else -> Reply(200, """{"error_code":-1,"msg":"Unknown method"}""")
        }
    }
}

fun main(args: Array<String>) {
    Clouds(args[0].toInt(), args[1], args.getOrElse(2) { "" })
    println("Hubs on 127.0.0.1:${args[0]}, clouds on 127.0.0.1:443")
}
