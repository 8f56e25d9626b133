/*
 * Builds SOAP request bodies and action headers for the plug's basic-event service, and pulls
 * single values out of its XML replies.
 */
package com.home.smartstrip.driver

/**
 * The single-socket Wemo protocol: building the request and reading the reply
 * is plain string work.
 */
object Wemo {

    private const val SERVICE = "urn:Belkin:service:basicevent:1"

    /** The ports these plugs sit on, in the order they are tried. */
    val PORTS = listOf(49153, 49152, 49154, 49151, 49155, 49156, 49157, 49158, 49159)

    /**
     * This is the quoted SOAPACTION header value, with the service and the action name joined by
     * '#'.
     */
    fun action(name: String) = "\"$SERVICE#$name\""

    fun envelope(name: String, inner: String = ""): String =
        """<?xml version="1.0" encoding="utf-8"?>""" +
        """<s:Envelope xmlns:s="http://schemas.xmlsoap.org/soap/envelope/" s:encodingStyle="http://schemas.xmlsoap.org/soap/encoding/">""" +
        "<s:Body><u:$name xmlns:u=\"$SERVICE\">$inner</u:$name></s:Body></s:Envelope>"

    /**
     * Returns the text of the first matching element, but only if it holds no nested tags, so
     * "<BinaryState>1|0</BinaryState>" gives "1|0".
     */
    fun tag(xml: String, name: String): String? =
        Regex("<$name>([^<]*)</$name>").find(xml)?.groupValues?.get(1)

    /** The state may carry more fields after a '|'; only the first counts,
     *  and 1 or 8 mean on. */
    fun isOn(state: String?) = when (state?.substringBefore('|')?.trim()) {
        "1", "8" -> true
        else -> false
    }
}
