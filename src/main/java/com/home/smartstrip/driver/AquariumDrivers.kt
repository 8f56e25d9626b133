/*
 * Every driver call goes through this plumbing. Blocking work runs on the IO dispatcher, and any
 * failure comes out as DriverException. Replies are parsed forgivingly, and request strings are
 * escaped through JsonPrimitive.
 */
package com.home.smartstrip.driver

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** forgiving settings for hand-written replies */
internal val lenient = Json { ignoreUnknownKeys = true; isLenient = true }

/** runs a driver call off the main thread, normalising HTTP and parse errors */
internal suspend fun <T> io(what: String, block: suspend () -> T): T =
    withContext(Dispatchers.IO) {
        try {
            block()
        } catch (e: DriverException) {
            // A DriverException passes through unchanged, so its own message is not wrapped.
            throw e
        } catch (e: Exception) {
            // Any other exception is wrapped with the label. When it has no message, the
            // exception's simple class name goes in the parentheses.
            throw DriverException("$what not responding (${e.message ?: e.javaClass.simpleName})", e)
        }
    }

/**
 * Numbers and booleans come back as their text, and a missing or non-primitive value gives null.
 */
internal fun JsonObject.str(key: String): String? = (get(key) as? JsonPrimitive)?.content

/** JSON string literal with escaping, for composing small request bodies */
internal fun quoted(s: String): String = JsonPrimitive(s).toString()
