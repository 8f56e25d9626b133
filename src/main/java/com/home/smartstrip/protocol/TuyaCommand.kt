/*
 * Commands whose payload goes out without the version header: the queries, the heartbeat and the
 * session key handshake.
 */
package com.home.smartstrip.protocol

object TuyaCommand {
    /** 3-5 session key handshake, 9 heartbeat, 10 DP query, 16 new DP query, 18 DP refresh, 64 LAN stream. */
    val NO_PROTOCOL_HEADER_CMDS = setOf(3, 4, 5, 9, 10, 16, 18, 64)
}
