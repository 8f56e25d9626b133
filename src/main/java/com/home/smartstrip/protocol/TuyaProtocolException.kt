/*
 * A Tuya device broke the protocol or refused us; TuyaClient does not retry these.
 */
package com.home.smartstrip.protocol

class TuyaProtocolException(message: String, cause: Throwable? = null) : Exception(message, cause)
