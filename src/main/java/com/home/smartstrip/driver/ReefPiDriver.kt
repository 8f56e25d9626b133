/*
 * Drives reef-pi equipment as smart-strip outlets over HTTP with a cookie session. signIn posts
 * the credentials and caches the auth cookie pair, and call signs in on first use, replays that
 * pair, signs in again once on a 401 and refreshes the cache from any auth cookie in a reply.
 * outlets and setOutlet each go through call inside io.
 */
package com.home.smartstrip.driver

/**
 * reef-pi.
 *
 * Signing in returns a session cookie, and every later call carries it. We keep the raw
 * cookie pair (`auth=<value>`) and replay it verbatim. On a 401 we sign in again and
 * retry once.
 */
class ReefPiDriver(
    host: String,
    user: String,
    private val pass: String,
) : StripDriver {

    private val base = Http.baseUrl(host)
    /**
     * A blank or whitespace-only user falls back to "reef-pi".
     */
    private val user = user.trim().ifBlank { "reef-pi" }
    private var cookie: String? = null     // "auth=<value>", kept verbatim

    /** Sign in; returns the cookie pair that every later call replays. */
    private fun signIn(): String {
        val r = Web.call("POST", "$base/auth/signin", ReefPi.signIn(user, pass))
        // This is checked before the status range so that bad credentials get their own message.
        if (r.code == 401) throw DriverException("reef-pi refused the username or password")
        val value = r.cookies["auth"]
        // A 2xx answer without an auth cookie is treated like a server that is not reef-pi.
        if (r.code !in 200..299 || value == null) {
            throw DriverException("That address did not answer like reef-pi (HTTP ${r.code})")
        }
        return "auth=$value".also { cookie = it }
    }

    /** One authed call, re-signing once if the session has lapsed. Returns the body text. */
    private fun call(method: String, path: String, body: String? = null): String {
        val c = cookie ?: signIn()
        var r = Web.call(method, "$base$path", body, mapOf("Cookie" to c))
        // There is only one retry, so a second 401 falls through to the error below.
        if (r.code == 401) {
            val fresh = signIn()
            r = Web.call(method, "$base$path", body, mapOf("Cookie" to fresh))
        }
        if (r.code !in 200..299) {
            // The error text keeps at most 120 characters of the body.
            throw DriverException("reef-pi answered HTTP ${r.code}: ${r.text.take(120)}")
        }
        /* The server may hand back a fresh cookie on any response. */
        r.cookies["auth"]?.let { cookie = "auth=$it" }
        return r.text
    }

    override suspend fun outlets(): List<Outlet> = io("reef-pi at $base") {
        val eq = call("GET", "/api/equipment")
        val found = ReefPi.outlets(lenient.parseToJsonElement(eq))
        if (found.isEmpty()) throw DriverException("reef-pi has no equipment set up yet")
        found
    }

    override suspend fun setOutlet(id: String, on: Boolean) = io("reef-pi at $base") {
        call("POST", "/api/equipment/${Http.enc(id)}/control", ReefPi.control(on))
        Unit
    }
}
