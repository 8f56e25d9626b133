/*
 * One frame read from a device: its sequence number and command, the return code when it had one,
 * the payload and whether its checksum, HMAC or GCM tag held.
 */
package com.home.smartstrip.protocol

class TuyaFrame(val seq: Long, val cmd: Int, val retcode: Int?, val payload: ByteArray, val crcGood: Boolean)
