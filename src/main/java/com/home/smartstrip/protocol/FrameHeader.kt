/*
 * Bundles the parsed fields of one frame header.
 */
package com.home.smartstrip.protocol

data class FrameHeader(
    val prefix: Long,
    val seq: Long,
    val cmd: Int,
    val payloadLength: Int,
    val totalLength: Int,
    val headerLength: Int,
)
