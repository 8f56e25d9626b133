/*
 * Wraps a Content in a small header and turns it to and from JSON text through Wire.json. write
 * stamps the app name and save time, while read decodes the text, checks the header, and hands
 * back only the content.
 */
package com.home.smartstrip.share

import kotlinx.serialization.Serializable

/** A backup wrapped in a tiny header. The header names the app and the version so a wrong
 *  file fails here with a plain reason rather than as an opaque serialization error. */
@Serializable
data class BackupFile(
    val app: String = "",
    val version: Int = 1,
    val saved: Long = 0,
    val content: Content = Content(),
) {
    companion object {
        const val APP = "tankside"

        fun write(content: Content, now: Long = System.currentTimeMillis()): String =
            Wire.json.encodeToString(
                serializer(), BackupFile(app = APP, saved = now, content = content),
            )

        /** @throws IllegalArgumentException when this is not a backup this build can read. */
        fun read(text: String): Content {
            // Any decode failure becomes null, so malformed text gets the same plain message as a
            // file from another app.
            val file = runCatching {
                Wire.json.decodeFromString(serializer(), text)
            }.getOrNull()
            require(file != null && file.app == APP) { "That is not a Tankside backup file." }
            require(file.version <= 1) {
                "That backup was made by a newer Tankside. Update the app, then try again."
            }
            return file.content
        }
    }
}
