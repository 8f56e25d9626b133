/*
 * Lists the supported protocol versions and derives framing traits from each version's text.
 */
package com.home.smartstrip.protocol

enum class ProtocolVersion(val text: String) {
    V3_1("3.1"),
    V3_2("3.2"),
    V3_3("3.3"),
    V3_4("3.4"),
    V3_5("3.5"),
    ;

    val versionBytes: ByteArray get() = text.toByteArray(Charsets.US_ASCII)
    /**
     * The ASCII text followed by 12 zero bytes, so "3.3" gives 15 bytes.
     */
    val versionHeader: ByteArray get() = versionBytes + ByteArray(12)
    /**
     * Compares by declaration order, so only 3.4 and 3.5 qualify.
     */
    val usesSessionKey: Boolean get() = this >= V3_4
    val uses6699Frame: Boolean get() = this == V3_5

    companion object {
        /**
         * Trims the input before matching and throws on unknown text.
         */
        fun fromText(text: String): ProtocolVersion =
            entries.firstOrNull { it.text == text.trim() }
                ?: throw IllegalArgumentException("Unsupported protocol version: $text")
    }
}
