package com.home.smartstrip.camera

/** One media profile a camera offers: its name and where to stream it from. */
data class OnvifStream(val profile: String, val url: String)
