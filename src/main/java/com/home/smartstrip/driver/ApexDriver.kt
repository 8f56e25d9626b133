/*
 * Drives one Apex controller over HTTP, and the session cookie is the only state its calls share.
 * outlets and setOutlet both run inside io and send their request through call. call logs in on
 * first use, sends the request with the cookie, and logs in again once after a 401. Apex encodes
 * and decodes the bodies. Refused logins and non-2xx replies become DriverException with a
 * readable message.
 */
package com.home.smartstrip.driver

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Apex: logs in once — `POST /rest/login` with `{"login","password","remember_me"}`,
 * whose JSON reply carries the `connect.sid` session value — then replays that
 * cookie for every read and switch: `GET /rest/status` for the outlets,
 * `PUT /rest/status/outputs/<did>` to switch one.
 *
 * The cookie is fetched lazily and kept, and only a 401 (session gone) costs a
 * single re-login and one retry. The encoding lives in [Apex]; this only moves
 * the bytes.
 */
internal class ApexDriver(host: String, user: String, private val pass: String) : StripDriver {
    private val base = Http.baseUrl(host)
    /**
     * A blank user name falls back to admin; any other name is trimmed.
     */
    private val user = user.trim().ifBlank { "admin" }

    /** The `connect.sid=…` cookie pair to replay, or null before the first login. */
    private var cookie: String? = null

    private fun login(): String {
        val r = Web.call(
            "POST", "$base/rest/login",
            Apex.login(user, pass),
        )
        // These codes are checked before the body is read so each gets a specific message. Any
        // other code falls through, so a 500 with no session value ends in the error below.
        when (r.code) {
            401, 403 -> throw DriverException("The Apex refused the username or password")
            404 -> throw DriverException("This Apex runs the older Classic software, which this app cannot switch yet")
        }
        val sid = Apex.sessionId(r.text)
            ?: throw DriverException("That address did not answer like an Apex (HTTP ${r.code})")
        // A failed login throws before this line, so the previously stored cookie is kept.
        return "connect.sid=$sid".also { cookie = it }
    }

    /** One REST call on the session, re-logging in once on the first 401. */
    private fun call(method: String, path: String, body: String? = null): String {
        val url = "$base$path"
        var c = cookie ?: login()
        var r = Web.call(method, url, body, mapOf("Cookie" to c), 8_000)
        // The retry happens only on a 401 and only once. A second 401 or a 403 reaches the range
        // check and throws.
        if (r.code == 401) {
            c = login()
            r = Web.call(method, url, body, mapOf("Cookie" to c), 8_000)
        }
        if (r.code !in 200..299) {
            throw DriverException("The Apex answered HTTP ${r.code}: ${r.text.take(120)}")
        }
        return r.text
    }

    override suspend fun outlets() = io("Apex at $base") {
        // A body that is not JSON throws here, and io turns that into a not-responding
        // DriverException.
        val status = lenient.parseToJsonElement(call("GET", "/rest/status"))
        Apex.outlets(status).also {
            // An empty list is treated as an error, so callers never receive a strip with no
            // outlets.
            if (it.isEmpty()) throw DriverException("This Apex has no outlets (is an Energy Bar connected?)")
        }
    }

    override suspend fun setOutlet(id: String, on: Boolean) = io("Apex at $base") {
        // A DriverException from call is rethrown. Any other failure, such as an unreadable reply,
        // becomes null, and the switch is then accepted unverified.
        val sent = runCatching {
            // The id is URL-encoded in the path but goes raw into the body, where quoted escapes
            // it.
            lenient.parseToJsonElement(
                call("PUT", "/rest/status/outputs/${Http.enc(id)}", Apex.set(id, on)),
            ) as? JsonObject
        }.getOrElse { if (it is DriverException) throw it; null }
        val got = ((sent?.get("status") as? JsonArray)?.firstOrNull() as? JsonPrimitive)?.content
        // The reply repeats the output's state, so a refused switch shows up as a
        // mismatch. A reply that carries no readable status is taken on trust.
        if (got != null && Apex.isOn(got) != on) {
            // Asking for on when the reply status starts with "OFF" gives isOn false, which does
            // not match, so this throws quoting OFF.
            throw DriverException("The Apex did not switch that outlet (it says $got)")
        }
    }
}
