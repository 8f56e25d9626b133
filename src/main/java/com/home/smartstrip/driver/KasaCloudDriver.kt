/*
 * Sends Kasa commands through TP-Link's cloud. The public constructor trims the email and device
 * name into a Session, and that Session's send function backs KasaDriver. Each send asks open for
 * a token and a device, signing in or listing devices only when none is cached. It then posts the
 * command to that device's server, and if the token has expired it drops the token and sends once
 * more.
 */
package com.home.smartstrip.driver

import java.util.UUID
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject

/**
 * Kasa over TP-Link's cloud.
 *
 * One session lives as long as the driver and keeps the token and the chosen
 * device once it has them.
 *
 * The email and device name are trimmed; the password is not.
 */
class KasaCloudDriver private constructor(session: Session) : KasaDriver(session::send) {
    constructor(email: String, password: String, deviceName: String) :
        this(Session(email.trim(), password, deviceName.trim()))

    class Session(
        private val email: String,
        private val password: String,
        private val wanted: String,
    ) {
        // Derived from the email, so the same account always signs in as the same terminal.
        private val terminal = UUID.nameUUIDFromBytes("tank:$email".toByteArray()).toString()

        // Null until the first sign-in, and set back to null after an expired-token failure so
        // that the next open signs in again.
        private var token: String? = null
        // Cached after the first successful lookup and never cleared, so it is reused across later
        // sign-ins.
        private var device: KasaCloud.Dev? = null

        // Every cloud call goes through here: it waits up to 12 seconds, parses the reply as
        // lenient JSON, then passes the parsed object to KasaCloud.result.
        private fun post(url: String, body: String): JsonObject = Http.post(url, body, timeoutMs = 12_000)
            .let { lenient.parseToJsonElement(it).jsonObject }
            .let(KasaCloud::result)

        private fun open(): Pair<String, KasaCloud.Dev> {
            // Signs in only when no token is cached; if the reply holds no token string, it throws
            // DriverException rather than caching null.
            val t = token ?: (post(KasaCloud.LOGIN, KasaCloud.loginBody(email, password, terminal))
                .str("token") ?: throw DriverException("TP-Link did not sign in")).also { token = it }
            val d = device ?: KasaCloud.devices(post("${KasaCloud.LOGIN}?token=$t", """{"method":"getDeviceList"}"""))
                .let {
                    // If no device matches, the message lists the account's aliases, for example
                    // No device called "Tv". The account has: Desk, Lamp.
                    KasaCloud.pick(it, wanted) ?: throw DriverException(
                        if (it.isEmpty()) "This TP-Link account has no devices"
                        else "No device called \"$wanted\". The account has: " + it.joinToString { d -> d.alias },
                    )
                }.also { device = it }
            return t to d
        }

        suspend fun send(command: String): JsonObject = io("TP-Link's service") {
            val (t, d) = open()
            try {
                KasaCloud.unwrap(post("${d.server}?token=$t", KasaCloud.passthroughBody(d.id, command)))
            } catch (e: DriverException) {
                // Only an expired token is retried, after signing in again.
                if (!KasaCloud.isExpired(e)) throw e
                // Only the token is dropped, so open signs in again but keeps the cached device; a
                // second failure is not caught and propagates.
                token = null
                val (t2, d2) = open()
                KasaCloud.unwrap(post("${d2.server}?token=$t2", KasaCloud.passthroughBody(d2.id, command)))
            }
        }
    }
}
