/*
 * Stand-in for an ONVIF camera (a device this machine lacks), on 127.0.0.1. It answers the device
 * and media SOAP calls the bridge makes (GetSystemDateAndTime, GetCapabilities, GetProfiles,
 * GetSnapshotUri), checks each signed call's WS-Security UsernameToken digest against its own
 * password, and serves /snapshot.jpg (basic auth) as a JPEG it draws itself.
 *
 *   java -cp target/tankside-bridge-1.0.jar stubs.camera.OnvifCamKt PORT USER PASSWORD
 */
package stubs.camera

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.time.ZoneOffset
import java.time.ZonedDateTime
import java.util.Base64
import javax.imageio.ImageIO
import kotlin.random.Random

class OnvifCam(private val user: String, private val pass: String, port: Int = 0, val width: Int = 1920, val height: Int = 1080) {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    val port: Int get() = server.address.port

    init {
        server.createContext("/onvif/") { ex -> ex.use { soap(it) } }
        server.createContext("/snapshot.jpg") { ex -> ex.use { snapshot(it) } }
        server.start()
    }

    fun stop() = server.stop(0)

    private fun tag(xml: String, name: String) =
        Regex("<(?:[\\w-]+:)?$name(?:\\s[^>]*)?>([^<]*)</").find(xml)?.groupValues?.get(1)

    private fun send(ex: HttpExchange, code: Int, type: String, body: ByteArray) {
        ex.responseHeaders.add("Content-Type", type)
        ex.sendResponseHeaders(code, body.size.toLong())
        ex.responseBody.write(body)
    }

    private fun envelope(body: String) = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><s:Envelope " +
        "xmlns:s=\"http://www.w3.org/2003/05/soap-envelope\" xmlns:tt=\"http://www.onvif.org/ver10/schema\" " +
        "xmlns:tds=\"http://www.onvif.org/ver10/device/wsdl\" xmlns:trt=\"http://www.onvif.org/ver10/media/wsdl\">" +
        "<s:Body>$body</s:Body></s:Envelope>").toByteArray()

    /** digest = base64(sha1(nonce + created + password)), as WS-Security's UsernameToken profile has it. */
    private fun signed(xml: String): Boolean {
        val nonce = tag(xml, "Nonce")?.let { Base64.getDecoder().decode(it) } ?: return false
        val created = tag(xml, "Created") ?: return false
        val digest = MessageDigest.getInstance("SHA-1").digest(nonce + created.toByteArray() + pass.toByteArray())
        return tag(xml, "Username") == user && tag(xml, "Password") == Base64.getEncoder().encodeToString(digest)
    }

    private fun soap(ex: HttpExchange) {
        val xml = String(ex.requestBody.readBytes())
        val base = "http://127.0.0.1:$port"
        val type = "application/soap+xml; charset=utf-8"
        if ("GetSystemDateAndTime" in xml) {
            val t = ZonedDateTime.now(ZoneOffset.UTC)
            return send(ex, 200, type, envelope("<tds:GetSystemDateAndTimeResponse><tds:SystemDateAndTime><tt:UTCDateTime>" +
                "<tt:Time><tt:Hour>${t.hour}</tt:Hour><tt:Minute>${t.minute}</tt:Minute><tt:Second>${t.second}</tt:Second></tt:Time>" +
                "<tt:Date><tt:Year>${t.year}</tt:Year><tt:Month>${t.monthValue}</tt:Month><tt:Day>${t.dayOfMonth}</tt:Day></tt:Date>" +
                "</tt:UTCDateTime></tds:SystemDateAndTime></tds:GetSystemDateAndTimeResponse>"))
        }
        if (!signed(xml)) return send(ex, 400, type, envelope("<s:Fault><s:Code><s:Value>s:Sender</s:Value></s:Code>" +
            "<s:Reason><s:Text xml:lang=\"en\">Sender not authorized</s:Text></s:Reason></s:Fault>"))
        val answer = when {
            "GetCapabilities" in xml -> "<tds:GetCapabilitiesResponse><tds:Capabilities><tt:Media><tt:XAddr>" +
                "$base/onvif/media_service</tt:XAddr></tt:Media></tds:Capabilities></tds:GetCapabilitiesResponse>"
            "GetProfiles" in xml -> "<trt:GetProfilesResponse><trt:Profiles token=\"main\" fixed=\"true\"><tt:Name>Main</tt:Name>" +
                "</trt:Profiles></trt:GetProfilesResponse>"
            "GetSnapshotUri" in xml && tag(xml, "ProfileToken") == "main" ->
                "<trt:GetSnapshotUriResponse><trt:MediaUri><tt:Uri>$base/snapshot.jpg</tt:Uri></trt:MediaUri></trt:GetSnapshotUriResponse>"
            else -> return send(ex, 400, type, envelope("<s:Fault><s:Reason><s:Text>Action not supported</s:Text></s:Reason></s:Fault>"))
        }
        send(ex, 200, type, envelope(answer))
    }

    private fun snapshot(ex: HttpExchange) {
        val auth = "Basic " + Base64.getEncoder().encodeToString("$user:$pass".toByteArray())
        if (ex.requestHeaders.getFirst("Authorization") != auth) return send(ex, 401, "text/plain", "Unauthorized".toByteArray())
        val image = BufferedImage(width, height, BufferedImage.TYPE_INT_RGB)
        val random = Random(System.nanoTime())
        for (y in 0 until height) for (x in 0 until width)
            // A real camera's snapshot is a photo of its view; this stub draws a new gradient for
            // each request, with red rising left to right, green rising top to bottom and random
            // blue per pixel, so no two snapshots are alike.
            image.setRGB(x, y, Color(x * 255 / width, y * 255 / height, random.nextInt(256)).rgb)
        val out = ByteArrayOutputStream().also { ImageIO.write(image, "jpeg", it) }
        send(ex, 200, "image/jpeg", out.toByteArray())
    }
}

fun main(args: Array<String>) {
    if (args.size < 3) { System.err.println("PORT USER PASSWORD"); return }
    val cam = OnvifCam(args[1], args[2], args[0].toInt())
    println("ONVIF camera on 127.0.0.1:${cam.port}")
    Thread.currentThread().join()
}
