/*
 * The SOAP side of ONVIF cameras: envelopes signed with a WS-Security UsernameToken digest, the
 * few answers the bridge reads (device time, media address, profiles, stream and snapshot URIs),
 * and the WS-Discovery probe and its match.
 */
package com.home.smartstrip.camera

import com.home.smartstrip.driver.Http
import java.net.URI
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneOffset
import java.time.temporal.ChronoUnit
import java.util.Base64
import java.util.UUID

object Onvif {
    private val random = SecureRandom()

    fun escape(s: String): String =
        s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")

    /** The text of the first element named [name], whatever its namespace prefix. */
    fun tag(xml: String, name: String): String? =
        Regex("<(?:[\\w-]+:)?$name(?:\\s[^>]*)?>([^<]*)</", RegexOption.DOT_MATCHES_ALL)
            .find(xml)?.groupValues?.get(1)?.trim()

    /** The WS-Security header: digest = base64(sha1(nonce + created + password)). */
    private fun security(user: String, pass: String, at: Instant): String {
        if (user.isBlank()) return ""
        val nonce = ByteArray(16).also(random::nextBytes)
        val created = at.truncatedTo(ChronoUnit.SECONDS).toString()
        val digest = MessageDigest.getInstance("SHA-1").digest(nonce + created.toByteArray() + pass.toByteArray())
        val b64 = Base64.getEncoder()
        return "<s:Header><wsse:Security xmlns:wsse=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd\" " +
            "xmlns:wsu=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd\">" +
            "<wsse:UsernameToken><wsse:Username>${escape(user)}</wsse:Username>" +
            "<wsse:Password Type=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-username-token-profile-1.0#PasswordDigest\">" +
            "${b64.encodeToString(digest)}</wsse:Password><wsse:Nonce>${b64.encodeToString(nonce)}</wsse:Nonce>" +
            "<wsu:Created>$created</wsu:Created></wsse:UsernameToken></wsse:Security></s:Header>"
    }

    /** Posts one SOAP body to [url] and returns the answer; a fault or an HTTP error throws with its reason. */
    fun call(url: String, body: String, user: String, pass: String, at: Instant): String {
        val envelope = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" +
            "<s:Envelope xmlns:s=\"http://www.w3.org/2003/05/soap-envelope\" " +
            "xmlns:tds=\"http://www.onvif.org/ver10/device/wsdl\" xmlns:trt=\"http://www.onvif.org/ver10/media/wsdl\" " +
            "xmlns:tt=\"http://www.onvif.org/ver10/schema\">" +
            security(user, pass, at) + "<s:Body>$body</s:Body></s:Envelope>"
        val c = Http.open(url, mapOf("Content-Type" to "application/soap+xml; charset=utf-8"), 5_000, 8_000)
        try {
            c.requestMethod = "POST"
            c.doOutput = true
            c.outputStream.use { it.write(envelope.toByteArray()) }
            val code = c.responseCode
            val text = (if (code < 400) c.inputStream else c.errorStream)?.use { String(it.readBytes()) } ?: ""
            if (code !in 200..299 || text.contains("Fault>")) {
                val reason = tag(text, "Text") ?: tag(text, "Reason") ?: "HTTP $code"
                throw IllegalStateException("The camera refused: $reason")
            }
            return text
        } finally {
            c.disconnect()
        }
    }

    /** The camera's UTC clock from a GetSystemDateAndTime answer. */
    fun parseDeviceTime(xml: String): Instant? {
        val utc = xml.substringAfter("UTCDateTime", "").ifEmpty { return null }
        fun n(name: String) = tag(utc, name)?.toIntOrNull()
        return runCatching {
            LocalDateTime.of(n("Year")!!, n("Month")!!, n("Day")!!, n("Hour")!!, n("Minute")!!, n("Second")!!)
                .toInstant(ZoneOffset.UTC)
        }.getOrNull()
    }

    /** (token, name) of each media profile. */
    fun parseProfiles(xml: String): List<Pair<String, String>> =
        Regex("<(?:[\\w-]+:)?Profiles\\b([^>]*)>(.*?)</(?:[\\w-]+:)?Profiles>", RegexOption.DOT_MATCHES_ALL)
            .findAll(xml).mapNotNull { m ->
                val token = Regex("token=\"([^\"]*)\"").find(m.groupValues[1])?.groupValues?.get(1) ?: return@mapNotNull null
                token to (tag(m.groupValues[2], "Name") ?: token)
            }.toList()

    /**
     * From a bare host or a device service URL: the camera's clock (camera time minus local time,
     * read unsigned; 0 when that fails) as a `now` for signed calls, and the media service address,
     * keeping the scheme, host and port given and taking only the path the camera reports.
     */
    fun media(hostOrServiceUrl: String, user: String, pass: String): Pair<String, () -> Instant> {
        val service = if (hostOrServiceUrl.startsWith("http")) hostOrServiceUrl
            else "http://${hostOrServiceUrl.trim()}/onvif/device_service"
        val offset = runCatching {
            parseDeviceTime(call(service, "<tds:GetSystemDateAndTime/>", "", "", Instant.now()))
        }.getOrNull()?.let { it.epochSecond - Instant.now().epochSecond } ?: 0L
        val now = { Instant.now().plusSeconds(offset) }
        val caps = call(service,
            "<tds:GetCapabilities><tds:Category>Media</tds:Category></tds:GetCapabilities>", user, pass, now())
        // Only the text after the first "Media" is searched for XAddr; without one the device
        // service is used.
        val mediaUrl = tag(caps.substringAfter("Media", ""), "XAddr") ?: service
        val media = runCatching {
            val s = URI(service); val m = URI(mediaUrl)
            URI(s.scheme, null, s.host, s.port, m.path, null, null).toString()
        }.getOrDefault(mediaUrl)
        return media to now
    }

    /** The snapshot address of each profile, reached from a bare host or a device service URL. */
    fun snapshotUris(host: String, user: String, pass: String): List<String> {
        val (media, now) = media(host, user, pass)
        return parseProfiles(call(media, "<trt:GetProfiles/>", user, pass, now())).mapNotNull { (token, _) ->
            tag(call(media, "<trt:GetSnapshotUri><trt:ProfileToken>${escape(token)}</trt:ProfileToken></trt:GetSnapshotUri>",
                user, pass, now()), "Uri")
        }
    }

    fun probeMessage(): String =
        "<?xml version=\"1.0\" encoding=\"UTF-8\"?><e:Envelope xmlns:e=\"http://www.w3.org/2003/05/soap-envelope\" " +
            "xmlns:w=\"http://schemas.xmlsoap.org/ws/2004/08/addressing\" xmlns:d=\"http://schemas.xmlsoap.org/ws/2005/04/discovery\" " +
            "xmlns:dn=\"http://www.onvif.org/ver10/network/wsdl\"><e:Header><w:MessageID>uuid:${UUID.randomUUID()}</w:MessageID>" +
            "<w:To>urn:schemas-xmlsoap-org:ws:2005:04:discovery</w:To>" +
            "<w:Action>http://schemas.xmlsoap.org/ws/2005/04/discovery/Probe</w:Action></e:Header>" +
            "<e:Body><d:Probe><d:Types>dn:NetworkVideoTransmitter</d:Types></d:Probe></e:Body></e:Envelope>"

    /** A camera from a ProbeMatch: its first service address and the name in its scopes. */
    fun parseProbeMatch(xml: String, ip: String): OnvifCamera? {
        if (!xml.contains("ProbeMatch")) return null
        val service = tag(xml, "XAddrs")?.split(Regex("\\s+"))?.firstOrNull { it.isNotBlank() } ?: return null
        val name = tag(xml, "Scopes")?.split(Regex("\\s+"))
            ?.firstOrNull { it.contains("/name/") }?.substringAfter("/name/")
            ?.let { java.net.URLDecoder.decode(it, "UTF-8") }
        return OnvifCamera(ip, service, name ?: ip)
    }
}
