/*
 * Turns a pairing request to the bridge into one of three outcomes. request posts BODY to the
 * bridge's /api endpoint and passes the reply text to parse, which maps unreadable text, error
 * replies and success entries onto Result. Callers show PRESS on PressButton and call request
 * again after the button is pressed.
 */
package com.home.smartstrip.driver

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject

/**
 * Link-button pairing for a Hue bridge: the bridge hands out a key only
 * after its own button has been pressed, so a first request may answer
 * [Result.PressButton] and a second one then yields the key.
 */
object HuePairing {

    sealed interface Result {
        data class Paired(val key: String) : Result
        data object PressButton : Result
        data class Failed(val message: String) : Result
    }

    const val BODY = """{"devicetype":"tankside#phone"}"""

    const val PRESS =
        "Press the round button on top of the bridge, then try again within " +
            "30 seconds. (Phoscon: open Settings, Gateway, Advanced and " +
            "choose Authenticate app.)"

    /** Asks the bridge for a key. Blocking; call off the main thread. */
    fun request(host: String): Result {
        // Any exception from the call, network failures included, becomes Failed carrying the
        // exception message, or its class name when the message is null.
        return try {
            parse(Web.call("POST", "${Hue.base(host)}/api", BODY).text)
        } catch (e: Exception) {
            Result.Failed(
                "The bridge is not responding (${e.message ?: e.javaClass.simpleName})"
            )
        }
    }

    fun parse(text: String): Result {
        val reply = runCatching { lenient.parseToJsonElement(text) }.getOrNull()
            ?: return Result.Failed("That address did not answer like a Hue bridge")
        Hue.error(reply)?.let { (type, desc) ->
            // 101 is the only error that asks for the button press.
            return if (type == 101) Result.PressButton else Result.Failed(Hue.message(type, desc))
        }
        // The key is the username of the first array entry that holds a success object; an object
        // reply, or an array without such an entry, leaves key null and ends in Failed.
        val key = (reply as? JsonArray)
            ?.firstNotNullOfOrNull {
                ((it as? JsonObject)?.get("success") as? JsonObject)?.let { s -> s.str("username") }
            }
        return if (key.isNullOrBlank()) {
            Result.Failed("That address did not answer like a Hue bridge")
        } else Result.Paired(key)
    }
}
