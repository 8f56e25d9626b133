/*
 * Lets a phone reach the home computer through an HTTP relay, with every ask and answer sealed
 * under the household key. On the phone side, ask stamps an Ask, seals it, posts it to a path
 * named by tankId and opens the reply as an Answer. On the home side, openAsk and seal(Answer)
 * handle the other end, and frame turns a camera snapshot into an Answer. tankId and agentKey are
 * SHA-256 hex digests built from household fields, so both ends derive the same values without
 * exchanging them.
 */
package com.home.smartstrip.share

import com.home.smartstrip.driver.DriverException
import kotlinx.serialization.Serializable
import kotlinx.serialization.encodeToString
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.Base64

/**
 * Reaching home from outside through a relay. Asks and answers
 * travel sealed with the household's key.
 */
object Outside {

    /** Default relay that carries the sealed asks and answers. */
    const val RELAY = "https://relay.example"

    /** Freshness limit, in milliseconds. */
    const val FRESH_MS = 120_000L

    /** The name this household goes by at the relay, derived from its id and key. */
    fun tankId(h: Household): String =
        hex("tankside-relay-id:" + h.id + ":" + h.key).take(32)

    /** The agent key, derived from the household key. */
    fun agentKey(h: Household): String =
        hex("tankside-relay-agent:" + h.key)

    /**
     * Hashes the UTF-8 bytes of text with SHA-256 and prints each of the 32 bytes as two lowercase
     * hex digits, giving 64 characters. tankId keeps the first 32 characters.
     */
    private fun hex(text: String): String =
        MessageDigest.getInstance("SHA-256")
            .digest(text.toByteArray())
            .joinToString("") { "%02x".format(it) }

    /** A question asked of home from outside the house. */
    @Serializable
    data class Ask(
        val op: String,
        val device: Long = 0,
        val dp: String = "",
        val on: Boolean = false,
        val at: Long = 0,
        val id: String = "",
    )

    /** A message for this household. */
    @Serializable
    data class Note(
        val key: String,
        val title: String,
        val text: String,
    )

    /** One outlet's state as home reports it. */
    @Serializable
    data class Sw(val id: String, val on: Boolean, val label: String? = null)

    /**
     * What home replies: the outlets' states ([outlets]), an error,
     * or a picture from the camera (base64).
     */
    @Serializable
    data class Answer(
        val ok: Boolean,
        val outlets: List<Sw> = emptyList(),
        val error: String = "",
        val picture: String = "",      // base64, or empty
        val re: String = "",
        val notes: List<Note> = emptyList(),
    )

    /**
     * Both seal overloads encode to JSON with Wire.json and seal with the same household key
     * bytes, so the phone and home can each open what the other sealed.
     */
    fun seal(h: Household, ask: Ask): ByteArray =
        Wire.seal(Wire.keyBytes(h), Wire.json.encodeToString(ask).toByteArray())

    fun seal(h: Household, answer: Answer): ByteArray =
        Wire.seal(Wire.keyBytes(h), Wire.json.encodeToString(answer).toByteArray())

    /**
     * Yields null both when Wire.open returns null and when the opened bytes are not a valid Ask,
     * because runCatching swallows the decoding error. openAnswer behaves the same way for Answer.
     */
    fun openAsk(h: Household, sealed: ByteArray): Ask? =
        Wire.open(Wire.keyBytes(h), sealed)
            ?.let { runCatching { Wire.json.decodeFromString<Ask>(it.decodeToString()) }.getOrNull() }

    fun openAnswer(h: Household, sealed: ByteArray): Answer? =
        Wire.open(Wire.keyBytes(h), sealed)
            ?.let { runCatching { Wire.json.decodeFromString<Answer>(it.decodeToString()) }.getOrNull() }

    /** Takes a frame from the camera and wraps it as an answer. */
    fun frame(camera: SCamera?): Answer {
        // A missing camera becomes a failed Answer rather than an exception, so home can still
        // reply.
        if (camera == null)
            return Answer(false, error = "That camera is not part of this aquarium any more")
        return try {
            val jpeg = CameraFrames.grab(camera.url, camera.username, camera.password)
            Answer(true, picture = Base64.getEncoder().encodeToString(jpeg))
        } catch (e: CameraFrames.NoPicture) {
            // A NoPicture message is passed on as it stands, and becomes empty if the message is
            // null. Any other failure gets the generic text below.
            Answer(false, error = e.message ?: "")
        } catch (e: Exception) {
            Answer(false, error = "The camera is not answering at home")
        }
    }

    /**
     * Leaves a sealed question at the relay and waits for home's
     * answer to it. Blocks until the answer comes or times out.
     */
    fun ask(h: Household, ask: Ask, relay: String = RELAY, timeoutMs: Int = 25_000): Answer {
        val conn = URL("${relay.trimEnd('/')}/t/${tankId(h)}/x")
            .openConnection() as HttpURLConnection
        try {
            conn.apply {
                requestMethod = "POST"
                doOutput = true
                connectTimeout = 8_000
                // Connecting is capped at 8 s, but reading waits timeoutMs (25 s by default),
                // since the reply arrives only after home has answered.
                readTimeout = timeoutMs
                setRequestProperty("Content-Type", "application/octet-stream")
            }
            // Stamping replaces any at and id the caller set, so each send carries the current
            // time and a new id.
            val stamped = ask.copy(at = System.currentTimeMillis(), id = Wire.newId())
            conn.outputStream.use { it.write(seal(h, stamped)) }

            when (conn.responseCode) {
                402 -> throw DriverException(
                    "Reaching your tank from anywhere is part of the Tankside " +
                    "subscription. Subscribe under Tank setup.")
                503, 504 -> throw DriverException(
                    "The computer that stays home is not answering. Check " +
                    "that it is on, has internet and Tankside Bridge is running.")
                200 -> {}
                else -> throw DriverException(
                    "Could not reach home from here (relay said ${conn.responseCode})")
            }

            val bytes = conn.inputStream.use { it.readBytes() }
            val answer = openAnswer(h, bytes)
                ?: throw DriverException("The answer from home could not be read")
            // home must echo the stamped id in re; a reply carrying any other id is refused.
            if (answer.re != stamped.id)
                throw DriverException("The answer from home was not for this request")
            if (!answer.ok)
                throw DriverException(answer.error.ifBlank { "That did not work at home" })
            return answer
        } catch (e: DriverException) {
            // DriverExceptions pass through unchanged to keep their messages, while anything else,
            // such as I/O errors or timeouts, is wrapped below.
            throw e
        } catch (e: Exception) {
            throw DriverException("Could not reach home from here. Check this phone's internet.", e)
        } finally {
            // Runs on every path, including after an exception has been thrown.
            conn.disconnect()
        }
    }
}
