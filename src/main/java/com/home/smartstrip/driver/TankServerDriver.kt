/*
 * Drives a tank Raspberry Pi over HTTP and turns its status codes into DriverException messages.
 * Each public operation runs inside io, which moves the work to Dispatchers.IO and wraps any other
 * exception in a DriverException. Requests go through call. When a password is set, call adds the
 * session held in the shared cookie field, signing in first if there is none and signing in once
 * more after a 401. signIn fills that cookie, claiming an unclaimed tank on the way, and state and
 * setOutlet clear it to force a fresh sign-in. The scheduler returns the ids it created as a memo,
 * so the next store can remove them once newer rules are in place.
 */
package com.home.smartstrip.driver

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Drives the tank Raspberry Pi through its own web server. Switches come from
 * /api/state, and a password, if the tank has one, signs in for a session cookie.
 */
class TankServerDriver(
    private val host: String,
    private val password: String,
) : StripDriver {
    /** The session cookie from the last login, held while it still works. */
    @Volatile private var cookie: String? = null

    /**
     * Schedules live on the Pi. One PUT replaces them all; failing that, each
     * rule is posted on its own, the Pi is checked to have kept them all, and
     * only then are the ids named in the memo deleted.
     */
    override val scheduler: OnDeviceScheduler = object : OnDeviceScheduler {
        // Returns the reply or throws. A 401 always gets the password message. Any other code
        // outside 2xx uses the Pi's own error text if TankServer.error finds one, or else names
        // the action and code, for example "would not list its schedules (500)".
        private fun ok(reply: Web.Reply, doing: String): Web.Reply {
            if (reply.code == 401)
                throw DriverException("The Raspberry Pi keeps its schedules behind its password. Type it in this device's settings.")
            if (reply.code !in 200..299)
                throw DriverException(TankServer.error(reply.text) ?: "The Raspberry Pi would not $doing (${reply.code})")
            return reply
        }

        // Returns how many rules are stored and the memo for next time. The old app-created ids
        // are deleted only after the new rules are in place, so a failure before that point leaves
        // them alone.
        override suspend fun store(rules: List<DeviceRule>, memo: String): Pair<StoreResult, String> = io {
            // Without a password the check comes before any request, so the Pi is never asked.
            if (password.isBlank())
                throw DriverException("The Raspberry Pi keeps its schedules behind its password. Type it in this device's settings.")
            // The memo holds the ids this app created last time, comma-separated.
            val mine = memo.split(',').mapNotNull { it.trim().toIntOrNull() }.toSet()
            // A memo of "3, 7,x" gives mine = {3, 7}, because non-numbers are dropped. A PUT that
            // throws is treated as 405, so it falls through to the one-by-one path.
            val swap = runCatching { call("PUT", "/api/schedules", TankServer.set(rules)) }.getOrNull()
                ?: Web.Reply(405, "", emptyMap())
            if (swap.code in 200..299) {
                // An empty memo means there is nothing to remove. Failed deletes are ignored, and
                // the store still reports success.
                if (mine.isNotEmpty()) {
                    TankServer.scheduleIds(ok(call("GET", "/api/schedules"), "list its schedules").text)
                        .filter { it in mine }
                        .forEach { runCatching { call("DELETE", "/api/schedules/$it") } }
                }
                // The returned memo is empty, so the next store deletes no ids after this one.
                return@io StoreResult(rules.size) to ""
            }
            // A 401 or 400 from the PUT ends the store here; these codes are not retried rule by
            // rule.
            if (swap.code == 401) ok(swap, "save its schedules")
            if (swap.code == 400)
                throw DriverException(TankServer.error(swap.text) ?: "The Raspberry Pi would not take these schedules")
            // The list is read before any POST, so the final cleanup only touches ids that already
            // existed and came from the memo, never the ones about to be created.
            val old = TankServer.scheduleIds(ok(call("GET", "/api/schedules"), "list its schedules").text)
                .filter { it in mine }
            val created = ArrayList<Int>()
            try {
                for (r in rules) {
                    // A 2xx reply without an id still aborts, because every id is needed both for
                    // rollback and for the memo.
                    created += TankServer.savedId(ok(call("POST", "/api/schedules", TankServer.rule(r)), "save a schedule").text)
                        ?: throw DriverException("The Raspberry Pi did not confirm a schedule")
                }
            } catch (e: Exception) {
                // Take back what was already added before giving up.
                created.forEach { id -> runCatching { call("DELETE", "/api/schedules/$id") } }
                // Rethrows the first error, which io passes through if it is a DriverException and
                // wraps otherwise.
                throw e
            }
            // Reading the list back catches a Pi that answered 2xx but dropped a rule. With
            // created [12, 13] and the Pi listing {5, 12}, 13 is missing, so both new ids are
            // deleted and the store fails.
            val present = TankServer.scheduleIds(ok(call("GET", "/api/schedules"), "list its schedules").text).toSet()
            if (!present.containsAll(created)) {
                created.forEach { id -> runCatching { call("DELETE", "/api/schedules/$id") } }
                throw DriverException("The Raspberry Pi did not keep every schedule")
            }
            // The previous app-created rules are removed only now that every new id is confirmed.
            // Failed deletes are ignored.
            old.forEach { runCatching { call("DELETE", "/api/schedules/$it") } }
            // Created ids [12, 13] become the memo "12,13" for the next store.
            StoreResult(created.size) to created.joinToString(",")
        }
    }

    private fun at(path: String) = TankServer.at(host, path)

    /**
     * Returns the Cookie header value and also stores it in cookie. Failures are checked in this
     * order: 401, codes in BUSY, 429, then any other non-2xx code or a reply with no session
     * cookie.
     */
    private fun signIn(): String {
        fun logIn(): Web.Reply = Web.call("POST", at("/api/login"), TankServer.login(password))
        var reply = logIn()
        // An unclaimed tank is claimed with this password. Sign in again only
        // if the claim's reply carried no session.
        if (reply.code == 409 && reply.text.contains("unclaimed")) {
            // The claim sends the same body as the login, built from the same password.
            val claimed = Web.call("POST", at("/api/claim"), TankServer.login(password))
            if (claimed.code !in 200..299)
                throw DriverException(TankServer.error(claimed.text) ?: "The new Raspberry Pi would not take a password.")
            reply = claimed.takeIf { it.cookies["session"] != null } ?: logIn()
        }
        // This can also come from the second login after a successful claim.
        if (reply.code == 401) throw DriverException("The Raspberry Pi does not accept this password.")
        val session = reply.cookies["session"]
        when {
            reply.code in BUSY ->
                throw DriverException(TOO_BUSY)
            reply.code == 429 ->
                throw DriverException(
                    TankServer.error(reply.text) ?: "Too many wrong passwords. Wait ten minutes and try again.",
                )
            reply.code !in 200..299 || session == null ->
                throw DriverException("That address did not answer like a tank Raspberry Pi.")
        }
        // A session "abc" becomes "session=abc", which signed sends both as Cookie and as
        // X-Tank-Session.
        return "session=$session".also { cookie = it }
    }

    private fun signed(session: String): Map<String, String> =
        mapOf("Cookie" to session, "X-Tank-Session" to session)

    /**
     * Returns the reply whatever its code, and callers decide what each status means. With a
     * password, a request is sent at most twice: once with the current or a fresh session, then
     * once more after a 401 with a session from a new sign-in.
     */
    private fun call(method: String, path: String, body: String? = null,
                     timeout: Int = 5000): Web.Reply {
        // No password: just ask.
        if (password.isBlank()) return Web.call(method, at(path), body, timeoutMs = timeout)
        val target = at(path)
        // The first call signs in. Later calls reuse cookie until another method clears it or a
        // new sign-in replaces it.
        val session = cookie ?: signIn()
        val reply = Web.call(method, target, body, signed(session), timeout)
        if (reply.code != 401) return reply
        // The cookie aged out. Sign in again and retry once.
        return Web.call(method, at(path), body, signed(signIn()), timeout)
    }

    /**
     * Callers only ever see DriverException. Those raised on purpose keep their message, and any
     * other exception, such as a network failure, becomes the not-answering message with the cause
     * attached.
     */
    private suspend fun <T> io(block: () -> T): T = withContext(Dispatchers.IO) {
        try {
            block()
        } catch (e: DriverException) {
            throw e
        } catch (e: Exception) {
            throw DriverException("The Raspberry Pi is not answering. Check it has power and is on your Wi-Fi.", e)
        }
    }

    /**
     * Fetches and parses /api/state, then records it in TankServer.lastSeen keyed by host up to
     * any '#'. That way "h#2" and "h" share one entry.
     */
    private fun state(): TankServer.Info {
        val reply = call("GET", "/api/state")
        // Reaching the tank from anywhere needs a subscription.
        if (reply.code == 402)
            throw DriverException("Reaching your tank from anywhere is part of the Tankside subscription. Subscribe under Tank setup.")
        // Busy or restarting: let the caller retry.
        if (reply.code in BUSY)
            throw DriverException(TOO_BUSY)
        var info = TankServer.parseState(reply.text)
            ?: throw DriverException("That address did not answer like a tank Raspberry Pi.")
        // With a password, a state that is not admin means the session is not the owner's.
        // Clearing cookie makes call sign in again. If the second reply fails to parse, the first
        // state is kept.
        if (password.isNotBlank() && !info.admin) {
            // Not signed in as the owner: drop the cookie, sign in and ask again.
            cookie = null
            info = TankServer.parseState(call("GET", "/api/state").text) ?: info
        }
        // Remember the last state seen for this host.
        TankServer.getLastSeen()[host.substringBefore('#')] = info
        return info
    }

    /**
     * Turns the Pi's outside access on or off, and returns the outside address
     * and the camera's, both read from the reply.
     */
    suspend fun outside(on: Boolean): Pair<String, String?> = io {
        // Both addresses are parsed from the same reply text; the camera address may be null.
        val reply = call("POST", "/api/outside", TankServer.outside(on))
        if (reply.code == 401)
            throw DriverException("The Raspberry Pi needs its password for this. Type it in this device's settings.")
        // An older Pi has no such endpoint.
        if (reply.code == 404 || reply.code == 405)
            throw DriverException("This Raspberry Pi's software is too old for outside access. Update it first.")
        if (reply.code !in 200..299)
            throw DriverException(TankServer.error(reply.text) ?: "The Raspberry Pi would not do that (${reply.code})")
        TankServer.outsideUrl(reply.text) to TankServer.outsideCamera(reply.text)
    }

    /** Sends the levels for the Pi to hold. */
    suspend fun holdLevels(levels: String) = io {
        // The levels string is sent as the body unchanged. Any 2xx code counts as success and the
        // reply body is not read.
        val reply = call("POST", "/api/climate", levels)
        if (reply.code !in 200..299)
            throw DriverException(TankServer.error(reply.text) ?: "The Raspberry Pi would not take the levels (${reply.code})")
    }

    /** The tank's own update, from its own server; given longer than a switch. */
    suspend fun update(update: String) = io {
        // Uses a 60000 timeout instead of the default 5000, because an update takes longer than a
        // switch.
        val reply = call("POST", "/api/update", update, timeout = 60000)
        when {
            reply.code in 200..299 -> Unit
            reply.code == 401 ->
                throw DriverException("The Raspberry Pi needs its password for this. Type it in this device's settings.")
            // An older Pi has no update endpoint.
            reply.code == 404 || reply.code == 405 ->
                throw DriverException("This Raspberry Pi's software is too old to update itself from the app. It has to be updated once by hand.")
            else -> throw DriverException(TankServer.error(reply.text) ?: "The Raspberry Pi would not take the update (${reply.code})")
        }
    }

    /** Hands the power strip to the Pi; the call is given a long time to answer. */
    suspend fun giveStrip(strip: String) = io {
        // A 401 gets no message of its own here and falls through to the generic message with its
        // code.
        val reply = call("POST", "/api/strip", strip, timeout = 90000)
        if (reply.code == 404 || reply.code == 405)
            throw DriverException("This Raspberry Pi's software is too old for that. Update it first.")
        if (reply.code !in 200..299)
            throw DriverException(TankServer.error(reply.text) ?: "The Raspberry Pi would not take the power strip (${reply.code})")
    }

    /** Turns the rain on or off. */
    suspend fun rain(on: Boolean) = io {
        val reply = call("POST", "/api/rain", TankServer.rain(on))
        if (reply.code == 404 || reply.code == 405)
            throw DriverException("This Raspberry Pi's software is too old to make it rain. Update it first.")
        if (reply.code !in 200..299)
            throw DriverException(TankServer.error(reply.text) ?: "The Raspberry Pi would not do that (${reply.code})")
    }

    override suspend fun outlets() = io {
        val info = state()
        // An empty list is an error, not an empty result. If the Pi reports itself online, a
        // password is what is missing; otherwise the strip is unreachable.
        if (info.outlets.isEmpty())
            throw DriverException(
                if (info.online) "The Raspberry Pi has no switches to show. Type its password to see them all."
                else "The Raspberry Pi cannot reach its power strip right now.",
            )
        info.outlets
    }

    override suspend fun setOutlet(id: String, on: Boolean) = io {
        // This retry comes on top of the one in call. Clearing cookie forces a fresh sign-in, so
        // with a password a toggle can be sent up to four times.
        var reply = call("POST", "/api/toggle", TankServer.toggle(id, on))
        // The cookie may have aged out; sign in again once.
        if (reply.code == 401 && password.isNotBlank()) {
            cookie = null
            reply = call("POST", "/api/toggle", TankServer.toggle(id, on))
        }
        when {
            // The order matters: 401 is checked before the BUSY codes and 429, and any other code
            // falls to the last branch.
            reply.code in 200..299 -> Unit
            reply.code == 401 ->
                throw DriverException("The Raspberry Pi keeps its switches locked. Type its password in this device's settings.")
            reply.code in BUSY ->
                throw DriverException(TankServer.error(reply.text) ?: TOO_BUSY)
            reply.code == 429 ->
                throw DriverException(TankServer.error(reply.text) ?: "Too many switches at once. Wait a moment and try again.")
            else -> {
                // Never show an HTML error page as the message.
                val message = TankServer.error(reply.text)
                    ?.takeIf { '<' !in it }
                    ?: "The tank could not do that just now. Try again in a moment."
                throw DriverException(message)
            }
        }
    }

    /** Codes a tank that is busy or restarting answers with, as does a relay in front of it. */
    private val BUSY = setOf(502, 503, 504)

    /** Shown when the tank answers busy or not at all for a while. */
    private val TOO_BUSY =
        "The tank is not answering right now. It may be restarting; the app keeps trying."
}
