package com.home.smartstrip.camera

/** An ONVIF camera: its address, its device service URL and its name. */
data class OnvifCamera(val ip: String, val serviceUrl: String, val name: String)
